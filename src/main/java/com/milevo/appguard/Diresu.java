/*
 * Wraps six native functions from the diresu library in public static methods, which is loaded
 * once when the class initialises; the void wrappers pass their arguments straight through and
 * drop each int result, and only getDetectionResult hands a native value back.
 */
package com.milevo.appguard;

/**
 * 파일 설명 : 네이티브 메소드를 모아 놓은 클래스
 */
public class Diresu
{
    static
    {
        try
        {
            // A failed load is swallowed, so the class still initialises and each later native
            // call throws UnsatisfiedLinkError instead.
            System.loadLibrary("diresu");
        }
        catch (UnsatisfiedLinkError e)
        {
        }
    }

    private static native int su(String path);
    private static native int cb(String accessFilePath, String ignoreMatch, boolean bMatchRoot, boolean bMatchExist);
    private static native int ed(byte[] buffer);
    private static native int bp(int uid);
    private static native int cd();
    private static native String di();

    public static void runSuCommand(String execPath)
    {
        su(execPath);
    }

    public static void checkFileAccess(String accessFilePath, String ignoreMatch, boolean bMatchRoot, boolean bMatchExist)
    {
        cb(accessFilePath, ignoreMatch, bMatchRoot, bMatchExist);
    }

    public static void inspectBytes(byte[] bytesBuffer)
    {
        ed(bytesBuffer);
    }

    public static void protectProcess(int uid)
    {
        bp(uid);
    }

    public static void checkDebugger()
    {
        cd();
    }
    
    public static String getDetectionResult()
    {
        return di();
    }
}
