package studio.selderia.pause;

// SKELETON: issue 7
final class UnlockWindow {
    void screenOff() {}
    String present(long wallMillis, long now) { return null; }
    long window(String pkg, long now) { return 0; }
}
