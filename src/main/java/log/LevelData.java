/*
 * Holds fixed per-stage tables, each with ten entries, one per stage, filled once in the static
 * initializer. The stages use two layouts: width 700 with the four "map1" names and size {35, 2},
 * or width 750 with the three "map2" names and size {23, 2}. The other tables follow the same
 * alternation, so a stage index selects the matching row from each array.
 */
package log;

public final class LevelData {
    public static final int[] stageWidths;
    public static final int[][] mapSizes;
    public static final String[][] mapNames;
    public static final int[][][] enemySpawns;
    public static final int[][][] obstacles;
    public static final int[][][] items;
    public static final int[][][] traps;
    public static final int[][][] exits;

    static {
        // Stages 0, 3, 4, 7 and 8 are 700 wide; stages 1, 2, 5, 6 and 9 are 750 wide.
        stageWidths = new int[]{700, 750, 750, 700, 700, 750, 750, 700, 700, 750};


        mapSizes = new int[][]{{35, 2}, {23, 2}, {23, 2}, {35, 2}, {35, 2}, {23, 2}, {23, 2}, {35, 2}, {35, 2}, {23, 2}};
        // Each stage lists its map names in order; several stages reuse the same set.
        mapNames = new String[][]{{"map1_1", "map1_2", "map1_3", "map1_4"}, {"map2_1", "map2_2", "map2_3"}, {"map2_1", "map2_2", "map2_3"}, {"map1_1", "map1_2", "map1_3", "map1_4"}, {"map1_1", "map1_2", "map1_3", "map1_4"}, {"map2_1", "map2_2", "map2_3"}, {"map2_1", "map2_2", "map2_3"}, {"map1_1", "map1_2", "map1_3", "map1_4"}, {"map1_1", "map1_2", "map1_3", "map1_4"}, {"map2_1", "map2_2", "map2_3"}};


        // Each stage has two exit rows of nine ints. The first row's first value is 0. In the
        // second row it is 690 for 700-wide stages and 732 for 750-wide ones.
        exits = new int[][][]{{{0, 47, 6, 47, 1, 1, 1, 0, 0}, {690, 47, 6, 47, 0, 0, 1, 0, 0}}, {{0, 47, 6, 47, 1, 0, 0, 1, 0}, {732, 47, 6, 47, 0, 1, 2, 0, 2}}, {{0, 47, 6, 47, 1, 1, 2, 1, 0}, {732, 47, 6, 47, 0, 0, 3, 0, 0}}, {{0, 47, 6, 47, 1, 0, 2, 1, 0}, {690, 47, 6, 47, 0, 1, 3, 0, 4}}, {{0, 47, 6, 47, 1, 1, 3, 1, 0}, {690, 47, 6, 47, 0, 0, 5, 0, 0}}, {{0, 47, 6, 47, 1, 0, 4, 1, 0}, {732, 47, 6, 47, 0, 1, 4, 0, 6}}, {{0, 47, 6, 47, 1, 1, 4, 1, 0}, {732, 47, 6, 47, 0, 0, 7, 0, 0}}, {{0, 47, 6, 47, 1, 0, 6, 1, 0}, {690, 47, 6, 47, 0, 1, 5, 0, 8}}, {{0, 47, 6, 47, 1, 1, 5, 1, 0}, {690, 47, 6, 47, 0, 0, 9, 0, 0}}, {{0, 47, 6, 47, 1, 0, 8, 1, 0}, {732, 47, 6, 47, 0, 1, 6, 0, 0}}};


        // Rows hold four ints and stages have six to eight rows. The third values are not always
        // ascending; stage 1 lists 650 before 500.
        enemySpawns = new int[][][]{{{0, 2, 80, 60}, {0, 1, 180, 60}, {0, 2, 205, 60}, {0, 1, 300, 60}, {0, 1, 420, 60}, {1, 2, 600, 40}}, {{0, 2, 150, 60}, {1, 2, 270, 60}, {1, 1, 390, 60}, {0, 1, 400, 50}, {1, 2, 650, 40}, {0, 2, 500, 40}}, {{1, 2, 150, 60}, {1, 2, 270, 60}, {1, 1, 390, 60}, {1, 1, 520, 60}, {1, 2, 650, 40}, {1, 2, 600, 40}}, {{0, 2, 70, 60}, {1, 1, 150, 60}, {1, 2, 200, 40}, {0, 1, 290, 60}, {1, 1, 380, 60}, {0, 2, 490, 40}, {1, 1, 580, 60}}, {{1, 2, 140, 60}, {0, 1, 180, 60}, {1, 2, 255, 60}, {0, 1, 320, 60}, {1, 2, 400, 60}, {1, 1, 520, 40}, {1, 2, 600, 40}}, {{1, 2, 80, 60}, {0, 1, 160, 60}, {0, 2, 205, 60}, {0, 1, 300, 60}, {0, 1, 420, 60}, {1, 2, 600, 40}}, {{0, 2, 80, 60}, {1, 1, 180, 40}, {1, 2, 205, 60}, {0, 2, 270, 60}, {1, 1, 360, 60}, {1, 2, 450, 40}, {1, 1, 530, 60}, {1, 2, 580, 60}}, {{1, 2, 80, 60}, {0, 1, 150, 60}, {1, 2, 185, 40}, {1, 2, 240, 60}, {1, 1, 320, 60}, {1, 2, 420, 40}, {1, 1, 500, 60}, {1, 2, 600, 40}}, {{0, 2, 80, 60}, {0, 1, 180, 60}, {0, 2, 205, 60}, {0, 1, 300, 60}, {0, 1, 420, 60}, {1, 2, 600, 40}}, {{0, 2, 80, 60}, {0, 1, 180, 60}, {0, 2, 205, 60}, {0, 1, 300, 60}, {0, 1, 420, 60}, {1, 2, 600, 40}}};



        // GameConfig.mapOffset is added when this class is initialized, so later changes to it do
        // not alter these tables. Stages 700 wide get two obstacle rows and the 750-wide stages
        // get one.
        obstacles = new int[][][]{{{3, 0, 35 + GameConfig.mapOffset, 128}, {0, 0, GameConfig.mapOffset, 43}}, {{0, 0, GameConfig.mapOffset, 77}}, {{0, 0, GameConfig.mapOffset, 77}}, {{3, 0, 35 + GameConfig.mapOffset, 128}, {0, 0, GameConfig.mapOffset, 43}}, {{3, 0, 35 + GameConfig.mapOffset, 128}, {0, 0, GameConfig.mapOffset, 43}}, {{0, 0, GameConfig.mapOffset, 77}}, {{0, 0, GameConfig.mapOffset, 77}}, {{3, 0, 35 + GameConfig.mapOffset, 128}, {0, 0, GameConfig.mapOffset, 43}}, {{3, 0, 35 + GameConfig.mapOffset, 128}, {0, 0, GameConfig.mapOffset, 43}}, {{0, 0, GameConfig.mapOffset, 77}}};


        // Every stage has one item row, whose position depends only on which of the two layouts
        // the stage uses.
        items = new int[][][]{{{1, 0, 56 + GameConfig.mapOffset, 63}}, {{1, 0, 20 + GameConfig.mapOffset, 77}}, {{1, 0, 20 + GameConfig.mapOffset, 77}}, {{1, 0, 56 + GameConfig.mapOffset, 63}}, {{1, 0, 56 + GameConfig.mapOffset, 63}}, {{1, 0, 20 + GameConfig.mapOffset, 77}}, {{1, 0, 20 + GameConfig.mapOffset, 77}}, {{1, 0, 56 + GameConfig.mapOffset, 63}}, {{1, 0, 56 + GameConfig.mapOffset, 63}}, {{1, 0, 20 + GameConfig.mapOffset, 77}}};


        // Trap rows follow the same pattern as items: 56 plus the offset at 63 for 700-wide
        // stages, and 39 plus the offset at 77 for 750-wide ones.
        traps = new int[][][]{{{2, 0, 56 + GameConfig.mapOffset, 63}}, {{2, 0, 39 + GameConfig.mapOffset, 77}}, {{2, 0, 39 + GameConfig.mapOffset, 77}}, {{2, 0, 56 + GameConfig.mapOffset, 63}}, {{2, 0, 56 + GameConfig.mapOffset, 63}}, {{2, 0, 39 + GameConfig.mapOffset, 77}}, {{2, 0, 39 + GameConfig.mapOffset, 77}}, {{2, 0, 56 + GameConfig.mapOffset, 63}}, {{2, 0, 56 + GameConfig.mapOffset, 63}}, {{2, 0, 39 + GameConfig.mapOffset, 77}}};

    }
}
