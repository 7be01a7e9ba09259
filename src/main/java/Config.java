/**
 * Runtime configuration flags.
 */
final class Config {

    /**
     * Every field here is a mutable static, so the program shares one copy of each value and a
     * change made at run time is seen by every later read.
     */
    public static boolean debugEnabled = false;
    public static boolean testMode = false;

    public static boolean musicEnabled = true;

    /**
     * Unlike most fields here, these two have package access, so only classes in the same package
     * can read or change them.
     */
    static int maxRetries = 2;
    static int timeoutSeconds = 2;

    public static boolean fullscreen = false;

    /**
     * startLevel, speed, difficulty and lives start at 1 and initialScore at 0; no range is
     * enforced here.
     */
    public static int startLevel = 1;
    public static boolean vibrationEnabled = true;
    public static boolean sfxEnabled = true;
    public static boolean demoMode = false;
    public static int initialScore = 0;
    public static int speed = 1;
    public static int difficulty = 1;
    public static boolean cheatsEnabled = false;
    public static boolean hintsEnabled = true;
    public static int lives = 1;
    public static boolean tutorialShown = false;
    /**
     * Also package-private, like maxRetries and timeoutSeconds.
     */
    static boolean networkEnabled = true;
    public static boolean adsEnabled = true;
    public static boolean loggingEnabled = false;
    public static boolean rankingEnabled = false;
    public static boolean profileMode = false;
    public static boolean autosave = true;
    public static boolean saveEnabled = true;
    public static boolean strictMode = false;
    public static boolean verbose = false;

    /**
     * Address settings held as plain strings; nothing here checks their format.
     */
    public static String gameUrlTemplate = "URL-TEMPLATE-GAME-XXX";
    public static String operatorUrl = "URL-OPERATOR-XXX";
    public static String ptUrl = "URL-PT-XXX";
    public static String igpPromosUrl = "IGP-PROMOS-XXX";
    public static String igpWnUrl = "IGP-WN-XXX";
    public static String igpBsUrl = "IGP-BS-XXX";
    public static String igpCategoriesUrl = "IGP-CATEGORIES-XXX";
    public static String igpVersionUrl = "IGP-VERSION-XXX";
    public static String orangeUrl = "URL-ORANGE-XXX";
}
