/*
 * Static helpers create files under the external storage directory and write or read UTF-8 strings
 * and serialized objects in them. creatFile returns the path whether or not creation succeeded.
 * The write methods return silently when the file is absent, and every I/O error is logged rather
 * than thrown. The readers then return an empty string or null, which callers treat as no data.
 */
package com.talriza.watchbase.weather;

import android.os.Environment;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.nio.charset.StandardCharsets;

public class WtFileUtil {



    /**
     * 创建文件
     * @param parent 目录名
     * @param child 文件名
     * @return 文件
     */
    public static File creatFile(String parent, String child) {
        // 存放在sd卡中的文件路径
        File filepath = new File(Environment.getExternalStorageDirectory().getPath()
                + File.separator + parent + File.separator);
        // mkdir creates only the last level and its result is ignored. If it fails, createNewFile
        // throws, and that error is logged.
        if (!filepath.exists()) {
            filepath.mkdir();
        }
        // For example, parent wtData and child weatherBean give wtData/weatherBean.txt under the
        // storage root.
        File temp = new File(filepath, child + ".txt");
        if (!temp.exists()) {
            try {
                temp.createNewFile();
            } catch (IOException e1) {
                Log.d("WtFileUtil", "创建txt出错" + child + ",信息:" + e1.getMessage());
                e1.printStackTrace();
            }
        }


        // The File is returned even when creation failed, and the exists checks in the other
        // helpers decide whether it is used.
        return temp;
    }

    /**
     * 写字符串文件
     * @param file 文件
     * @param msg 内容
     */
    public static void writeString(File file, String msg) {
        if (!file.exists()) {
            Log.d("WtFileUtil", "写str时,txt不存在");
            return;
        }
        FileOutputStream fos = null;
        try {
            // Opening with append false truncates the file, so each write replaces the whole
            // content.
            fos = new FileOutputStream(file, false);
            fos.write(msg.getBytes("utf-8"));
        } catch (IOException e) {
            Log.d("WtFileUtil", "写文件时异常");
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.flush();
                    fos.close();
                } catch (IOException e) {
                    Log.d("WtFileUtil", "写文件关流异常");
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * 读字符串文件
     * @param file 文件
     * @return 内容
     */
    public static String readString(File file) {
        byte[] data = new byte[]{};
        // A missing file reads as an empty string.
        if (!file.exists()) {
            return new String(data);
        }
        FileInputStream fis = null;
        ByteArrayOutputStream baos = null;
        try {
            fis = new FileInputStream(file);
            int length = fis.available();
            // 空文件时available为0，零长度缓冲区会导致read永远返回0
            byte[] buffer = new byte[length > 0 ? length : 1024];
            int len;

            baos = new ByteArrayOutputStream();
            // Reading continues to end of stream, so content beyond the available() estimate is
            // still collected.
            while ((len = fis.read(buffer)) != -1) {
                baos.write(buffer, 0, len);
            }
            data = baos.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            Log.d("WtFileUtil", "读字符串异常" + e.getMessage());
        } finally {
            try {
                if(fis != null){
                    fis.close();
                }
                if(baos != null){
                    baos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // If reading failed before toByteArray, data is still the empty array and an empty string
        // is returned.
        return new String(data, StandardCharsets.UTF_8);
    }









    /**
     * 写对象文件
     * @param file 文件
     * @param object 对象
     */
    public static void writeObject(File file, Object object) {
        if (!file.exists()) {
            Log.d("WtFileUtil", "写对象时,txt不存在");
            return;
        }
        FileOutputStream out = null;
        ObjectOutputStream objwrite = null;

        try {
            // The file is overwritten rather than appended, so it holds one serialized object.
            out = new FileOutputStream(file);

            objwrite = new ObjectOutputStream(out);

            objwrite.writeObject(object);

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
                if (objwrite != null) {
                    objwrite.flush();
                    objwrite.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
    }


    /**
     * 读对象文件
     * @param file 文件
     */
    public static Object readObject(File file) {
        // A missing file returns null. An empty file makes the ObjectInputStream constructor
        // throw, and the catch also turns that into null.
        if (!file.exists()) return null;
        FileInputStream in = null;
        ObjectInputStream objread = null;
        Object object = null;

        try {
            in = new FileInputStream(file);
            objread = new ObjectInputStream(in) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    // Any class other than WeatherBean makes readObject throw
                    // InvalidClassException, which the IOException catch turns into a null result.
                    // Callers' casts therefore only see a WeatherBean or null.
                    if (!WeatherBean.class.getName().equals(desc.getName())) {
                        throw new InvalidClassException(desc.getName(), "不支持的对象类型");
                    }
                    return super.resolveClass(desc);
                }
            };
            object = objread.readObject();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } finally {
            try {
                if(in != null){
                    in.close();
                }
                if (objread != null) {
                    objread.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return object;
    }


}
