package studio.selderia.pause;

// SKELETON: issue 7
final class VisitWindow {
    String owner;
    boolean unlimited;
    String reason;
    boolean sawSms;

    void depart(String owner, boolean unlimited, String reason, long now) {}
    void through(boolean home, boolean sms, long now) {}
    long left(long now) { return 0; }
    boolean returning(String pkg, long now) { return false; }
    void clearDetour() {}
    static boolean staleOnReturn(long until, long away, long entered, boolean knownOpening) { return false; }
    static boolean newAdmittedVisit(long deadline, long now, boolean firstWindow, boolean restored, boolean returnedAfterDetour) { return false; }
    int entertainment(String pkg, long now) { return 0; }
}
