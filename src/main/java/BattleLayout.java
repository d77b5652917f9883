// Places the fight on the 128x128 screen: the two fighters, their health bars,
// the target and the ring that sweeps across it (ringX runs 15 to 98).
public final class BattleLayout {
    public static int ringX = 10;
    public static int ringY = 92;
    public static int ringStep = 4;
    public static int ringSize = 25;
    public static int slideOffset;
    // the ring is on the target when ringX is within targetX - 4 .. targetX + 6
    public static int targetX = 52;
    public static int targetY = 92;
    public static int targetSize = 25;
    // the guard stands left, the agent right; x, y is where the feet are
    public static int leftX = 30;
    public static int leftY = 70;
    public static int rightX = 98;
    public static int rightY = 70;
    public static int leftBarX = 4;
    public static int leftBarY = 4;
    public static int rightBarX = 48;
    public static int rightBarY = 74;
}
