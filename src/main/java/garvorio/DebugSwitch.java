package garvorio;

public class DebugSwitch {
    public static boolean enabled = false;
}
