package talriza_os_api;

/**
 * Stand-in for the answer of the watch's OS service (talriza_os_api); not the real thing.
 * ret_type 0 means done, -1 means failed (ret_error says why).
 */
public class talriza_os_retmsg {
    public int ret_type;
    public boolean ret_success;
    public String ret_error;

    static talriza_os_retmsg ok() {
        talriza_os_retmsg m = new talriza_os_retmsg();
        m.ret_type = 0;
        m.ret_success = true;
        return m;
    }

    static talriza_os_retmsg fail(String error) {
        talriza_os_retmsg m = new talriza_os_retmsg();
        m.ret_type = -1;
        m.ret_success = false;
        m.ret_error = error;
        return m;
    }
}
