package com.milevo.appguard;

/**
 * Example: calls each of Diresu's public methods on the paths given and prints what the
 * libdiresu stand-in recorded. See README.
 */
public class DiresuExample
{
    /**
     * Each path goes to the path-taking checks. With no arguments, only the process-wide checks
     * run.
     */
    public static void main(String[] paths)
    {
        for (String path : paths)
        {
            Diresu.runSuCommand(path);
            Diresu.checkFileAccess(path, "", true, true);
            Diresu.inspectBytes(path.getBytes());
        }
        Diresu.protectProcess(0);
        Diresu.checkDebugger();
        System.out.print(Diresu.getDetectionResult());
    }
}
