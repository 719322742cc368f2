/*
 * Provides small static helpers. The host lookups log a warning and return a fixed placeholder
 * text instead of throwing. There is also the current thread's name and a cut of a string to a
 * byte budget in GBK encoding. main is a manual timing run of the cut and of String.replace,
 * printing millisecond timestamps around each loop.
 */
package com.rentanex.eai.ext.util;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.util.Date;

import org.apache.log4j.Logger;

public class Kits {

    private static Logger logger = Logger.getLogger(Kits.class);

    /**
     * 获取本机IP地址，只取第一个有效地址。
     */
    public static String firstIPAddress() {
        // Any exception, including an unknown local host, yields the placeholder, so callers get
        // text instead of an exception.
        try {
            InetAddress addr = InetAddress.getLocalHost();
            return addr.getHostAddress();
        } catch (Exception ex) {
            logger.warn("无法获取本机地址：" + ex);
            return "unkown ip";
        }
    }

    public static String hostName() {
        try {
            InetAddress addr = InetAddress.getLocalHost();
            return addr.getHostName();
        } catch (Exception ex) {
            logger.warn("无法获取本机地址：" + ex);
            return "unkown hostname";
        }
    }

    public static String hostNameAndFirstIPAddress() {
        try {
            InetAddress addr = InetAddress.getLocalHost();
            String host = addr.getHostName();
            // A null host name becomes empty, which leaves just a leading space before the
            // address.
            return (host == null ? "" : host) + " " + addr.getHostAddress();
        } catch (Exception ex) {
            logger.warn("无法获取本机地址：" + ex);
            return "unkown host and ip";
        }
    }

    /**
     * 当前线程名
     * @return 那个字符
     */
    public static String currentThreadName() {
        return Thread.currentThread().getName();
    }


    /**
     * A limit of zero or less returns the input unchanged. The quick length test skips encoding
     * when even two bytes per char would fit: with a limit of 10, strings of five chars or fewer
     * come back as is.
     */
    public static String catStringByByteWithGBK(String str, int sizeOfBytes) {
        if (sizeOfBytes <= 0) return str;
        String re = str;

        //规则：要避免每次都要new String,所有代码此次：先直接计算
        if (str.length() * 2 > sizeOfBytes) //认为几乎所有String都是象中文这样的一个字是2个bytes
        {
            //如果目标字节数小于需要的字节数，则把截取出来。
            try {
                byte[] strBytes = str.getBytes("GBK");
                // ASCII-heavy strings can fail the quick test and still fit once encoded; then dif
                // is not positive and re stays the original.
                int dif = strBytes.length - sizeOfBytes;
                if (dif > 0) {
                    byte[] newBytes = new byte[sizeOfBytes];
                    System.arraycopy(strBytes, 0, newBytes, 0, newBytes.length);
                    // For the sample in main with limit 10, the first ten bytes are fdjl5中文 (9
                    // bytes) plus the lead byte of the next 中. That half character decodes to a
                    // replacement char, which the check below strips, giving fdjl5中文. The
                    // startsWith test keeps a replacement char that was really in the input.
                    re = new String(newBytes, "GBK");
                    //截断落在双字节字符中间时，末尾的半个字符解码为替换字符，去掉它
                    if (re.endsWith("\uFFFD") && !str.startsWith(re))
                        re = re.substring(0, re.length() - 1);
                }
            } catch (UnsupportedEncodingException e) {
                //!!!hope not going here
                throw new RuntimeException("UnsupportedEncoding GBK", e);
            }
        }
        return re;
    }

    public static void main(String[] args) {
        System.out.println(catStringByByteWithGBK("fdjl5中文中文ldsajfldsajfldsajfdlas", 10));

        System.out.println(new Date().getTime());

        // 100000 calls between two printed timestamps give a rough cost of one cut.
        for (int i = 0; i < 100000; i++) {
            catStringByByteWithGBK("fdjl5中文中文ldsajfldsajfldsajfdlas", 10);
        }
        System.out.println(new Date().getTime());

        System.out.println("ip:" + firstIPAddress());
        System.out.println(Kits.hostNameAndFirstIPAddress());

        System.out.println("thread name: " + Kits.currentThreadName());

        System.out.println(",".replace(',', ' '));

        // The same timing is done for 10000 String.replace calls.
        System.out.println(new Date().getTime());

        for (int i = 0; i < 10000; i++) {
            ",".replace(',', ' ');
        }
        System.out.println(new Date().getTime());


        System.out.println(Kits.hostName());

    }

}
