/**
 * Holds the game's fixed English text: per-instance row tables for levels 0 to 3 and three named
 * scripts, plus static menu, prompt, help and credits strings. A constructor chooses one table
 * into currentLines. Each nextLine call then returns that table's next row, so a caller reads the
 * messages in order by calling it repeatedly. The instance tables are final references, while the
 * static strings are plain assignable fields.
 */
public final class GameText
{
    /**
     * Empty, as is scriptBranch below, so the first nextLine call on a reader built for either
     * throws ArrayIndexOutOfBoundsException.
     */
    public final String[][] scriptStart = 
    {
    };  
    public final String[][] scriptBranch = 
    {
    };
    /**
     * Rows are one-element arrays. All but the last begin with a digit and a colon ahead of the
     * text, while the last row has no such prefix.
     */
    public final String[][] dialogueLines = 
    {
        {
            "1:Ahhh\u2026"
        }
        , {
            "2:\u2026\u2026"
        }
        , {
            "1:Cough\u2026"
        }
        , {
            "1:I spent my whole life, working for the government to develop the ultimate weapon."
        }
        , {
            "1:For the great future, for the strong new human, was I wrong?"
        }
        , {
            "2:It was not for new humans, it's all for your own profit!"
        }
        , {
            "2:You've been exploited and made one mistake after another!"
        }
        , {
            "1:Cough\u2026Cough\u2026"
        }
        , {
            "1:I have to spread the ultimate weapon\u2026I can not die here!"
        }
        , {
            "2:I won't allow you to do that!"
        }
        , {
            "go after Dr.King."
        }
    };   
    public final String[][] levelZeroLines = 
    {
        new String[]
        {
            "Press Center or 5 to switch on and climb over."
        }
        , new String[]
        {
            "Press Center or 5 to switch on and climb over."
        }
        , new String[]
        {
            "Go to B4"
        }
        , new String[]
        {
            "B5"
        }
        , new String[]
        {
            "You need to find the communication equipment!"
        }
    };    
    public final String[][] levelOneLines =
    {
        {
            "Go to B3"
        }
        , {
            "B4"
        }
        , {
            "Go to B3"
        }
        , {
            ".."
        }
        , {
            "Press direction keys to push the box."
        }
        , {
            "."
        }
        , {
            "."
        }
        , {
            ".."
        }
        , {
            ".."
        }
    };      
    public final String[][] levelTwoLines =
    {
        {
            ".."
        }
        , {
            "Go to B1"
        }
        , {
            "B3"
        }
        , {
            "Go to B1"
        }
        , {
            ".."
        }
        , {
            ".."
        }
        , {
            ".."
        }
    };      
    /**
     * Only three rows, so a fourth nextLine call on a level 3 reader runs past the end.
     */
    public final String[][] levelThreeLines =
    {
        {
            "go after Dr.King."
        }
        , {
            "B1"
        }
        , {
            "You need to find the communication equipment!"
        }
    };
    /**
     * Empty entries serve as blank spacer lines, the layout the TextPager array constructor keeps
     * as blank lines; instructionsText uses the same pattern.
     */
    public static String[] creditsText = new String[]
    {
        "Spy Mission"
        , ""
        , "Developed and published by Brightfield - 100% game juice"
        , ""
        , "Website"
        , "www.brightfield.example"
    };      
    public static String failedText = "Task failed.";
    public static String restartPrompt = "Restart the game?";
    public static String successText = "Task accomplished.";
    public static String damageUpText = "Damage rises one level!";
    public static String backLabel = "Back";
    public static String storyIntro = "Agent Michael received a secret mission to investigate the mysterious explosion in LQ institute. He went to the institute and discovered a series of complex secrets\u2026";
    public static String deleteRecordPrompt = "Game record will be deleted.";
    public static String continuePrompt = "Continue?";
    public static String[] moreGamesLinks = new String[]
    {
        "More fun games"
        , "www.brightfield.example"
    };      
    public static String healthUpText = "Your health rises one level!";
    public static String[] instructionsText = new String[]
    {
        "Instructions"
        , ""
        , "1.Press direction keys or number keys 2,4,6,8 to move."
        , ""
        , "2. Press Center or number key 5 to confirm."
        , ""
        , "3. Press 0 to view the mission directives ."
    };      
    public static String healthRestoredText = "Your health has been restored";
    public static String healthRestoreText = "Your health restores one level";
    public static String loadingText = "Loading\u2026";
    public static String[] mainMenuItems =
    {
        "Start Game"
        , "Continue"
        , "Help"
        , "Settings"
        , " About"
        , "Exit"
    }; 
    public static String okLabel = "Ok";
    public static String[] pauseMenuItems =
    {
        "Resume"
        , "Help"
        , "Settings"
        , "About"
        , "Menu"
        , "Exit"
    };
    public static String startHint = "Press Center to start game.";
    public static String quitPrompt = "Are you sure you want to quit?";
    public static String typeOneLabel = "Type 1";
    public static String typeTwoLabel = "Type 2";
    public static String directionControlLabel = "Direction Control";
    public static String downLeftLabel = "Down Left";
    public static String upLeftLabel = "Up Left";
    public static String downRightLabel = "Down Right";
    public static String upRightLabel = "Up Right";    
    /**
     * Sparse table indexed by a numeric id: only indices 6 (Michael), 9 and 26 (Dr.King) and 25
     * (Ellen) hold names, and every other index up to 26 gives an empty string.
     */
    public static String[] characterNames = new String[]
    {
        ""
        , ""
        , ""
        , ""
        , ""
        , ""
        , "Michael"
        , ""
        , ""
        , "Dr.King"
        , ""
        , ""
        , ""
        , ""
        , ""
        , ""
        , ""
        , ""
        , ""
        , ""
        , ""
        , ""
        , ""
        , ""
        , ""
        , "Ellen"
        , "Dr.King"
    };  
    public static String gameTitle = "Spy Mission";
    /**
     * Index of the next row to return; it starts at 0 and is never reset, so one instance reads
     * its table once from the top.
     */
    int lineIndex = 0;
    /**
     * Stays null when the level or script name is not recognised, and nextLine then throws
     * NullPointerException.
     */
    String[][] currentLines;
    
    /**
     * Values 0 to 3 select a level table; any other value reaches the default branch and leaves
     * currentLines null.
     */
    public GameText(byte level)
    {
        super();
        switch(level)
        {
        case 0:
            currentLines = levelZeroLines;
            break;
        case 1:
            currentLines = levelOneLines;
            break;
        case 2:
            currentLines = levelTwoLines;
            break;
        case 3:
            currentLines = levelThreeLines;
            break;
        default:
            break;
        }
    }

    /**
     * Matches the name exactly against three script names. A null name throws from equals, and an
     * unknown name leaves currentLines null.
     */
    public GameText(String scriptFile)
    {
        super();
        if (scriptFile.equals("a00b"))
            currentLines = scriptStart;
        else if (scriptFile.equals("a30b"))
            currentLines = scriptBranch;
        else if (scriptFile.equals("a31b"))
            currentLines = dialogueLines;
    }

    /**
     * Post-increment returns the current row and then advances. On a level 3 reader, the first
     * call gives the "go after Dr.King." row and the second the "B1" row.
     */
    public final String[] nextLine()
    {
        return this.currentLines[(lineIndex++)];
    }
}
