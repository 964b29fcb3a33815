/*
 * Static values shared by the whole process; any class may read or change them, and all start from
 * these defaults again when the process restarts.
 */
package keeper.app.library;

public class GlobalData {

    public static int superb = 0;
    public static int skipPhonebook = 0;
    public static int justLoggedIn = 0;
    public static int getFromCloud = 0;
    public static int countFavourites = 0;
    public static String firstLetterFavourite = "";
    public static int showFavourites = 0;

    public static String ControlValue = "No text";
}
