/*
 * Drives the Weather singleton through its normal and forced listener calls against a local server
 * started per test, checking each outcome through the files WtFileUtil keeps under "wtData". Each
 * test first writes a WeatherBean to set the last fetch time and the cities, then registers an
 * Answer. await pumps the main looper until that Answer hears back. PlatformServer.lastWeatherForm
 * shows the form fields the last request carried, so resetting it to null and finding it still
 * null afterwards proves no request was made.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.talriza.watchbase.weather.IWeather;
import com.talriza.watchbase.weather.Weather;
import com.talriza.watchbase.weather.WeatherBean;
import com.talriza.watchbase.weather.WtFileUtil;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * Jobs 13-15: the weather singleton and the always-city broadcast, with the platform server
 * stand-in as the weather server.
 */
@RunWith(RobolectricTestRunner.class)
public class WeatherJobsTest {

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * One singleton serves every test, so each test rewrites the bean file to set the state it
     * starts from.
     */
    private final Weather weather = Weather.getInstance();
    private File bean;

    /** Collects what a weather listener is told. */
    private static class Answer implements IWeather.OnGetWeatherListener, IWeather.onForcedGetWeatherListener {
        String json;
        String failure;

        @Override
        public void onSuccess(String weatherJson) {
            json = weatherJson;
        }

        @Override
        public void onFailure(String msg) {
            failure = msg;
        }
    }

    @Before
    public void setUp() {
        // The server is started before init so the singleton is set up against a running server.
        PlatformServer.start(null);
        assertTrue(weather.init(context));
        bean = WtFileUtil.creatFile("wtData", "weatherBean");
    }

    /**
     * Polls every 100 ms for up to 20 s. Between sleeps it idles the main looper so callbacks
     * posted to the main thread can run; without that, results posted there would never arrive.
     */
    private static Answer await(Answer answer) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (answer.json == null && answer.failure == null) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return answer;
    }

    /**
     * Reads datas[index].tianqiinfo[0].citymc; index 0 holds the location city, and job 15 finds
     * the always-city at index 1.
     */
    private static String city(String json, int index) throws Exception {
        return new JSONObject(json).getJSONArray("datas").getJSONObject(index)
                .getJSONArray("tianqiinfo").getJSONObject(0).getString("citymc");
    }

    @Test
    public void job13FetchesWhenOlderThanAnHourThenAnswersFromCache() throws Exception {
        // Nothing fetched yet: no time, no cities.
        WtFileUtil.writeObject(bean, new WeatherBean(0, null, null));
        // The bean has time 0, which is far older than an hour, so this registration must fetch.
        Answer fetched = new Answer();
        weather.setOnGetWeatherListener(fetched);
        await(fetched);
        // The bean held no city, yet the request carries 青岛 as LocalCity, and the saved bean keeps
        // it afterwards.
        assertEquals("青岛", PlatformServer.lastWeatherForm.get("LocalCity"));
        assertEquals("青岛", city(fetched.json, 0));
        assertEquals(fetched.json, WtFileUtil.readString(WtFileUtil.creatFile("wtData", "weatherJson")));
        WeatherBean saved = (WeatherBean) WtFileUtil.readObject(bean);
        assertEquals("青岛", saved.getLocationCity());
        // The saved fetch time must fall within the last minute, showing it was refreshed.
        assertTrue(System.currentTimeMillis() - saved.getLastTime() < 60000);

        PlatformServer.lastWeatherForm = null;
        Answer cached = new Answer();
        weather.setOnGetWeatherListener(cached);
        // No await here: the cached JSON reaches the listener during setOnGetWeatherListener
        // itself.
        assertEquals(fetched.json, cached.json);
        assertNull(PlatformServer.lastWeatherForm);
    }

    @Test
    public void job13ServerRefusalReachesOnFailure() throws Exception {
        // The phone reported an empty location city.
        WtFileUtil.writeObject(bean, new WeatherBean(0, "", null));
        // An empty stored city makes the server refuse, and its message is passed to onFailure
        // unchanged.
        Answer answer = await(normal(new Answer()));
        assertNull(answer.json);
        assertEquals("LocalCity missing", answer.failure);
    }

    private Answer normal(Answer answer) {
        weather.setOnGetWeatherListener(answer);
        return answer;
    }

    @Test
    public void job14ForcedRefreshFetchesWithinTheHour() throws Exception {
        // A fetch time of now is inside the hour, so only the forced path goes back to the server.
        WtFileUtil.writeObject(bean, new WeatherBean(System.currentTimeMillis(), "北京", null));
        PlatformServer.lastWeatherForm = null;
        Answer answer = await(forced(new Answer()));
        assertEquals("北京", PlatformServer.lastWeatherForm.get("LocalCity"));
        assertEquals("北京", city(answer.json, 0));
    }

    private Answer forced(Answer answer) {
        weather.setOnForcedGetWeatherListener(answer);
        return answer;
    }

    @Test
    public void job15AlwaysCityBroadcastIsSentWithTheNextRequest() throws Exception {
        // Fetch time 5 with location 青岛 and always-city 济南.
        WtFileUtil.writeObject(bean, new WeatherBean(5, "青岛", "济南"));
        // An empty address must leave the stored always-city as it was.
        context.sendBroadcast(new Intent("com.talriza.watchservice.settings").putExtra("address", ""));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("济南", ((WeatherBean) WtFileUtil.readObject(bean)).getAlwaysCity());

        context.sendBroadcast(new Intent("com.talriza.watchservice.settings").putExtra("address", "上海"));
        shadowOf(Looper.getMainLooper()).idle();
        WeatherBean saved = (WeatherBean) WtFileUtil.readObject(bean);
        assertEquals("上海", saved.getAlwaysCity());
        // The broadcast changes only the always-city; the location city stays.
        assertEquals("青岛", saved.getLocationCity());

        Answer answer = await(forced(new Answer()));
        // The always-city goes out as the "city" field, beside LocalCity.
        assertEquals("上海", PlatformServer.lastWeatherForm.get("city"));
        assertEquals("上海", city(answer.json, 1));
    }
}
