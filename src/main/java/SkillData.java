/*
 * Holds one character's combat stats and skill list, taken from a static table keyed by character
 * index and level. The static initializer fills skillTable once, with one Hashtable per character.
 * Each maps string levels to int rows: the first eight slots are stats and the rest are skill ids.
 * A constructor calls load, which copies a row's stats into the instance fields and appends each
 * skill id to entries. It also records where the highest id below 11 and the highest id of 11 or
 * more sit. Callers then read the skills through entryCount and getEntry.
 */
import java.util.Hashtable;
import java.util.Vector;

/**
 * Each instance describes one character at one level, while the static arrays and skillTable are
 * shared by all instances.
 */
public final class SkillData {
    /*
     * 基础属性
     */

    public int     category;
    // -- BASIC DATA INFO--
    public int     maxHealth;            //生命上限
    public int     maxMana;              //法力上限
    public int     turnSpeed;            //行动速度
    public int     movement;             //移动力
    public int     damage;               //攻击伤害
    public int     magicAttack;          //法术攻击
    public int     physicalDefense;      //物理防御
    public int     magicDefense;         //法术防御
    /**
     * Stays 0 after the two-argument constructor, since only the three-argument constructor
     * assigns it.
     */
    public int     experience;           //经验值, 构造时传入
    // --END BASIC DATA--

    public Vector entries = new Vector();

    /**
     * skillNames, manaCosts, powers, skillRanges, isOffensive and areaRadii each have 14 entries,
     * one per skill id from 0 to 13. Every id in the skillTable rows falls in that range, so adding
     * a skill means extending all of these arrays together.
     */
    public final static String[] skillNames = {"", "", "风咒", "狂风咒", "暴风骤雨", "炎咒", "烈焰咒", "圣火令", "虎啸刀", "斩龙决", "万里狂刀", "气疗术", "观音咒", "五气朝元"};

    // 气耗
    public final static int[] manaCosts = {0, 0, 10, 18, 28, 12, 20, 30, 12, 24, 36, 12, 24, 32};
    // 威力
    public final static int[] powers = {0, 0, 10, 24, 36, 15, 28, 38, 12, 30, 46, 24, 36, 48};
    // 攻击范围
    public final static int[] skillRanges = new int[]{1, 3, 3, 3, 4, 3, 3, 3, 3, 3, 4, 3, 3, 4};

    // level为0时按人物使用的默认级别
    public static int[]     defaultLevels = {1, 3};

    /**
     * Set by load to the level actually used, so with the three-argument constructor and level 0
     * it holds the default, e.g. 3 for category 1.
     */
    public int level;
    /**
     * Taken from characterNames by category, so category must be 0 to 10, the same eleven keys the
     * static initializer puts in skillTable.
     */
    public String name;
    // 技能特效动画(magic.bin中的序号)
    public final static int[] effectAnimations = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11};
    
    /**
     * Only ids 11, 12 and 13 are false here. areaRadii below gives ids 4, 7, 10 and 13 radius 1.
     */
    public final static boolean[] isOffensive = {true, true, true, true, true, true, true, true, true, true, true, false, false, false};
    
    public final static int[] areaRadii = {0, 0, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0, 1};
    // 人物列表
    public static String[] characterNames = {"张皓风", "赵晓月", "郑狮", "鲁达", "王徒", "隋琼", "王帅", "土匪", "吴青", "袁雄", "袁爸"};

    // 数值表: 人物标识 -> (级别 -> 数值), 数值结构说明如下：
    //
    // 0 生命上限
    // 1 法力上限
    // 2 行动速度
    // 3 移动力
    // 4 攻击伤害
    // 5 物理防御
    // 6 法术攻击
    // 7 法术防御
    // 8-n 技能表(与skillNames中标识对应)
    public static Hashtable skillTable = new Hashtable();

    static {
        //SkillData:category:张皓风
        Hashtable characterLevels = new Hashtable();
        // Level 1 of character 0 reads as 34 health, 28 mana, speed 2, movement 2, damage 20,
        // physical defense 11, magic attack 24, magic defense 20, then skill ids 0 and 2, so load
        // yields two entries.
        characterLevels.put("1", new int[]
                {34, 28, 2, 2, 20, 11, 24, 20, 0, 2});
        characterLevels.put("2", new int[]
                {43, 35, 4, 2, 25, 14, 32, 24, 0, 2});
        characterLevels.put("3", new int[]
                {52, 42, 6, 3, 30, 17, 40, 28, 0, 2, 3});
        characterLevels.put("4", new int[]
                {61, 49, 8, 3, 35, 20, 48, 32, 0, 2, 3});
        // From this row load sees ids 0, 2, 3, 11: the low-tier maximum ends at 3 in entry 2 and
        // the high-tier maximum at 11 in entry 3, so lowTierIndex is 2 and highTierIndex is 3.
        characterLevels.put("5", new int[]
                {69, 58, 10, 3, 42, 24, 57, 38, 0, 2, 3, 11});
        characterLevels.put("6", new int[]
                {76, 67, 12, 3, 49, 28, 66, 44, 0, 2, 3, 4, 11});
        characterLevels.put("7", new int[]
                {83, 76, 14, 3, 56, 32, 75, 50, 0, 2, 3, 4, 8, 11});
        characterLevels.put("8", new int[]
                {90, 86, 16, 3, 63, 37, 84, 56, 0, 2, 3, 4, 8, 9, 11});
        characterLevels.put("9", new int[]
                {102, 96, 18, 3, 70, 42, 94, 63, 0, 2, 3, 4, 8, 9,  11, 12});
        characterLevels.put("10", new int[]
                {114, 106, 20, 3, 77, 47, 104, 70, 0, 2, 3, 4, 8, 9, 11, 12});
        characterLevels.put("11", new int[]
                {126, 116, 22, 3, 84, 52, 114, 77, 0, 2, 3, 4, 8, 9, 10, 11, 12});
        characterLevels.put("12", new int[]
                {146, 127, 24, 3, 91, 58, 124, 84, 0, 2, 3, 4, 8, 9,  10, 11, 12});
        characterLevels.put("13", new int[]
                {163, 138, 26, 3, 102, 64, 135, 97, 0, 2, 3, 4, 8, 9,  10, 11, 12, 13});
        characterLevels.put("14", new int[]
                {180, 149, 28, 3, 113, 70, 146, 110, 0, 2, 3, 4, 8, 9,  10, 11, 12, 13});
        characterLevels.put("15", new int[]
                {197, 160, 30, 3, 124, 77, 157, 123, 0, 2, 3, 4, 8, 9,  10, 11, 12, 13});
        characterLevels.put("16", new int[]
                {214, 172, 32, 4, 135, 84, 168, 136, 0, 2, 3, 4, 8, 9,  10, 11, 12, 13});
        characterLevels.put("17", new int[]
                {231, 184, 34, 4, 146, 91, 179, 146, 0, 2, 3, 4, 8, 9,  10, 11, 12, 13});
        characterLevels.put("18", new int[]
                {248, 196, 36, 4, 157, 98, 190, 156, 0, 2, 3, 4, 8, 9,  10, 11, 12, 13});
        characterLevels.put("19", new int[]
                {265, 208, 38, 4, 168, 105, 201, 166, 0, 2, 3, 4, 8, 9,  10, 11, 12, 13});


            // The key is the string form of the character index, matching the String.valueOf
            // lookup in load; an Integer key would not be found by that lookup.
            skillTable.put("0", characterLevels);

        
        // SkillData:category:赵晓月
        characterLevels = new Hashtable();
        // Levels 1 to 3 list no id of 11 or more, so highTierIndex stays -1 there; from level 4
        // on, id 11 sets it.
        characterLevels.put("1", new int[]
                {30, 34, 3, 2, 16, 8, 29, 24, 0, 2});
        characterLevels.put("2", new int[]
                {38, 43, 5, 2, 21, 11, 37, 28, 0, 2});
        characterLevels.put("3", new int[]
                {46, 52, 7, 3, 26, 14, 45, 32, 0, 2, 3});
        characterLevels.put("4", new int[]
                {54, 61, 9, 3, 31, 17, 53, 36, 0, 2, 3, 11});
        characterLevels.put("5", new int[]
                {63, 70, 11, 3, 38, 21, 62, 45, 0, 2, 3, 5, 11});
        characterLevels.put("6", new int[]
                {72, 79, 13, 3, 45, 25, 74, 51, 0, 2, 3, 5, 6, 11, 12});
        characterLevels.put("7", new int[]
                {81, 88, 15, 3, 52, 29, 83, 57, 0, 2, 3, 5, 6, 11, 12});
        characterLevels.put("8", new int[]
                {90, 97, 17, 3, 59, 34, 92, 63, 0, 2, 3, 5, 6, 11, 12});
        characterLevels.put("9", new int[]
                {98, 106, 19, 3, 67, 39, 102, 72, 0, 2, 3, 4, 5,  6, 7, 11, 12});
        characterLevels.put("10", new int[]
                {106, 118, 21, 3, 75, 44, 115, 79, 0, 2, 3, 4, 5, 6, 7, 11, 12});
        characterLevels.put("11", new int[]
                {114, 130, 23, 3, 83, 49, 125, 86, 0, 2, 3, 4, 5, 6, 7, 11, 12});
        characterLevels.put("12", new int[]
                {122, 142, 25,  4, 91, 55, 135, 96,  0, 2, 3, 4, 5, 6, 7, 11, 12, 13});
        characterLevels.put("13", new int[]
                {131, 154, 27, 4, 99, 60, 146, 109,  0, 2, 3, 4, 5, 6, 7, 11, 12, 13});
        characterLevels.put("14", new int[]
                {140, 167, 29, 4, 107, 65, 157, 122, 0, 2, 3, 4, 5, 6, 7, 11, 12, 13});
        characterLevels.put("15", new int[]
                {149, 180, 31, 4, 115, 70, 170, 135, 0, 2, 3, 4, 5, 6, 7, 11, 12, 13});
        characterLevels.put("16", new int[]
                {158, 193, 33, 4, 123, 75, 181, 150, 0, 2, 3, 4, 5, 6, 7, 11, 12, 13});
        characterLevels.put("17", new int[]
                {167, 206, 35, 4, 131, 80, 192, 160, 0, 2, 3, 4, 5, 6, 7, 11, 12, 13});
        characterLevels.put("18", new int[]
                {178, 212, 37, 4, 139, 85, 203, 170, 0, 2, 3, 4, 5, 6, 7, 11, 12, 13});
        characterLevels.put("19", new int[]
                {189, 218, 39,  4, 147, 90, 214, 180,0, 2, 3, 4, 5, 6, 7, 11, 12, 13});
            skillTable.put("1", characterLevels);
        

        // SkillData:category:郑狮
        characterLevels = new Hashtable();
        // Only levels 4 to 6 exist for this character, so load with any other level finds no row.
        characterLevels.put("4", new int[]
                {61, 49, 8, 3, 35, 20, 48, 32, 0, 5});
        characterLevels.put("5", new int[]
                {69, 58, 10, 3, 42, 24, 30, 38, 0, 5});
        characterLevels.put("6", new int[]
                {76, 67, 12, 3, 49, 28, 66, 44, 0, 5, 6});
            skillTable.put("2", characterLevels);
        

        // SkillData:category:鲁达
        characterLevels = new Hashtable();
        // A single row, so this character can only be loaded at level 5.
        characterLevels.put("5", new int[]
                {72, 21, 10, 3, 42, 24, 32, 38, 0, 6});
            skillTable.put("3", characterLevels);

        // SkillData:category:王徒
        characterLevels = new Hashtable();
        characterLevels.put("6", new int[]
                {72, 79, 13, 3, 45, 25, 54, 41, 0, 6, 11});
            skillTable.put("4", characterLevels);
        

        // SkillData:category:隋琼  
        characterLevels = new Hashtable();
        // Only level 9 exists; its skill ids 0, 6, 12 give lowTierIndex 1 and highTierIndex 2.
        characterLevels.put("9", new int[]
                {98, 106, 19, 3, 34, 26, 42, 35, 0, 6, 12});
            skillTable.put("5", characterLevels);
        

        // SkillData:category:王帅       
        characterLevels = new Hashtable();
        // Rows exist for levels 1, 6 and 10 only; the level-1 row has just id 0 after the eight
        // stats, so size in load is 1.
        characterLevels.put("1", new int[]
                {100, 28, 2, 3, 16, 11, 24, 20, 0});
        characterLevels.put("6", new int[]
                {120, 46, 2, 3, 42, 24, 40, 30, 0, 6});
        characterLevels.put("10", new int[]
                {200, 118, 21, 3, 49, 28, 46, 44, 0, 6, 11});
        skillTable.put("6", characterLevels);
        
        // SkillData:category:土匪       
        characterLevels = new Hashtable();
        // No row here lists a skill id other than 0, so every level loads one entry, with
        // lowTierIndex 0 and highTierIndex -1.
        characterLevels.put("1", new int[] {20, 16, 4, 2, 16, 11, 21, 18, 0});
        characterLevels.put("2", new int[] {26, 20, 5, 2, 20, 15, 25, 22, 0});
        characterLevels.put("3", new int[] {32, 24, 6, 3, 26, 18, 29, 26, 0});
        characterLevels.put("4", new int[] {38, 28, 7, 3, 30, 21, 33, 27, 0});
        characterLevels.put("5", new int[] {50, 32, 8, 3, 36, 25, 37, 31, 0});
        characterLevels.put("6", new int[] {60, 39, 9, 3, 42, 29, 43, 37, 0});
        characterLevels.put("7", new int[] {75, 46, 10, 3, 48, 33, 49, 40, 0});
        characterLevels.put("8", new int[] {60, 39, 9, 3, 42, 29, 43, 37, 0});
        characterLevels.put("9", new int[] {100, 60, 12, 3, 60, 45, 61, 52, 0});
        characterLevels.put("10", new int[] {110, 60, 12, 3, 60, 45, 61, 52, 0});
            skillTable.put("7", characterLevels);


        // SkillData:category:吴青
        characterLevels = new Hashtable();
        // Only levels 6 and 10 carry a second skill id, 6; the other levels end after id 0.
        characterLevels.put("1", new int[] {20, 16, 4, 2, 17, 11, 21, 18, 0});
        characterLevels.put("2", new int[] {26, 20, 5, 2, 22, 15, 25, 22, 0});
        characterLevels.put("3", new int[] {32, 24, 6, 2, 26, 18, 29, 26, 0});
        characterLevels.put("4", new int[] {38, 28, 7, 3, 30, 21, 33, 27, 0});
        characterLevels.put("5", new int[] {46, 32, 8, 3, 36, 25, 37, 31, 0});
        characterLevels.put("6", new int[] {54, 39, 9, 3, 42, 29, 43, 37, 0, 6});
        characterLevels.put("7", new int[] {62, 46, 10, 3, 48, 33, 49, 40, 0});
        characterLevels.put("8", new int[] {70, 53, 11, 3, 54, 39, 55, 46, 0});
        characterLevels.put("9", new int[] {80, 60, 12, 3, 60, 45, 61, 52, 0});
        characterLevels.put("10", new int[] {360, 123, 12, 3, 72, 45, 96, 52, 0, 6});
            skillTable.put("8", characterLevels);
        

        // SkillData:category:袁雄
        characterLevels = new Hashtable();
        characterLevels.put("1", new int[] {
                30, 34, 3, 2, 16, 8, 29, 24, 0, 2});
        characterLevels.put("2", new int[] {
                38, 43, 5, 2, 21, 11, 37, 28, 0, 2});
        characterLevels.put("3", new int[] {
                46, 52, 7, 3, 26, 14, 37, 28, 0, 2});
        characterLevels.put("4", new int[] {
                54, 61, 9, 3, 31, 17, 53, 36, 0, 2, 3, 11});
        characterLevels.put("5", new int[] {
                63, 70, 11, 3, 38, 21, 62, 45, 0, 2, 3, 5, 11});
        characterLevels.put("6", new int[] {
                72, 79, 13, 3, 45, 25, 74, 51, 0, 2, 3, 5, 6, 11, 12});
        characterLevels.put("7", new int[] {
                81, 88, 15, 3, 52, 29, 83, 57, 0, 2, 3, 5, 6, 11, 12});
        characterLevels.put("8", new int[] {
                90, 97, 17, 3, 59, 34, 92, 63, 0, 2, 3, 5, 6, 11, 12});
        characterLevels.put("9", new int[] {
                98, 6, 19, 3, 67, 39, 102, 72, 0, 2, 3, 4, 5, 6, 7, 11, 12});
        characterLevels.put("10", new int[] {
                106, 118, 21, 3, 75, 44, 115, 79, 0, 2, 3, 4, 5, 6, 7, 11, 12});
        characterLevels.put("11", new int[] {
                114, 130, 23, 3, 83, 49, 125, 86, 0, 2, 3, 4, 5, 6, 7, 11, 12});
        characterLevels.put("12", new int[] {
                122, 142, 25, 4, 91, 55, 135, 96, 0, 2, 3, 4, 5, 6, 7, 11, 12, 13});
        characterLevels.put("13", new int[] {
                131, 154, 27, 4, 99, 60, 146, 109, 0, 2, 3, 4, 5, 6, 7, 11, 12, 13});
        characterLevels.put("14", new int[] {
                140, 167, 29, 4, 107, 65, 157, 122, 0, 2, 3, 4, 5, 6, 7, 11, 12, 13});
        characterLevels.put("15", new int[] {
                149, 180, 31, 4, 115, 70, 170, 135, 0, 2, 3, 4, 5, 6, 7, 11, 12, 13});
        characterLevels.put("16", new int[] {
                158, 193, 33, 4, 123, 75, 181, 150, 0, 2, 3, 4, 5, 6, 7, 11, 12, 13});
        characterLevels.put("17", new int[] {
                167, 206, 35, 4, 131, 80, 192, 160, 0, 2, 3, 4, 5, 6, 7, 11, 12, 13});
        characterLevels.put("18", new int[] {
                178, 212, 37, 4, 139, 85, 203, 170, 0, 2, 3, 4, 5, 6, 7, 11, 12, 13});
        characterLevels.put("19", new int[] {
                189, 218, 39, 4, 147, 90, 214, 180, 0, 2, 3, 4, 5, 6, 7, 11, 12, 13});
            skillTable.put("9", characterLevels);

        // SkillData:category:袁爸
        characterLevels = new Hashtable();
        characterLevels.put("1", new int[] {30, 34, 3, 2, 16, 8, 29, 24, 0, 2});
        characterLevels.put("2", new int[] {38, 43, 5, 2, 21, 11, 37, 28, 0, 2});
        characterLevels.put("3", new int[] {46, 52, 7, 3, 26, 14, 37, 28, 0, 2});
        characterLevels.put("4", new int[] {54, 61, 9, 3, 31, 17, 53, 36, 0, 2, 3, 11});
        characterLevels.put("5", new int[] {63, 70, 11, 3, 38, 21, 62, 45, 0, 2, 3, 5, 11});
        characterLevels.put("6", new int[] {72, 79, 13, 3, 45, 25, 74, 51, 0, 2, 3, 5, 6, 11, 12});
        characterLevels.put("7", new int[] {81, 88, 15, 3, 52, 29, 83, 57, 0, 2, 3, 5, 6, 11, 12});
        characterLevels.put("8", new int[] {90, 97, 17, 3, 59, 34, 92, 63, 0, 2, 3, 5, 6, 11, 12});
        characterLevels.put("9", new int[] {98, 6, 19, 3, 67, 39, 102, 72, 0, 2, 3, 4, 5, 6, 7, 11, 12});
        characterLevels.put("10", new int[] {106, 118, 21, 3, 75, 44, 115, 79, 0, 2, 3, 4, 5, 6, 7, 11, 12});
        characterLevels.put("11", new int[] {114, 130, 23, 3, 83, 49, 125, 86, 0, 2, 3, 4, 5, 6, 7, 11, 12});
        characterLevels.put("12", new int[] {122, 142, 25, 4, 91, 55, 135, 96, 0, 2, 3, 4, 5, 6, 7, 11, 12, 13});
        characterLevels.put("13", new int[] {131, 154, 27, 4, 99, 60, 146, 109, 0, 2, 3, 4, 5, 6, 7, 11, 12, 13});
        characterLevels.put("14", new int[] {140, 167, 29, 4, 107, 65, 157, 122, 0, 2, 3, 4, 5, 6, 7, 11, 12, 13});
        characterLevels.put("15", new int[] {149, 180, 31, 4, 115, 70, 170, 135, 0, 2, 3, 4, 5, 6, 7, 11, 12, 13});
        characterLevels.put("16", new int[] {158, 193, 33, 4, 123, 75, 181, 150, 0, 2, 3, 4, 5, 6, 7, 11, 12, 13});
        characterLevels.put("17", new int[] {167, 206, 35, 4, 131, 80, 192, 160, 0, 2, 3, 4, 5, 6, 7, 11, 12, 13});
        characterLevels.put("18", new int[] {178, 212, 37, 4, 139, 85, 203, 170, 0, 2, 3, 4, 5, 6, 7, 11, 12, 13});
        characterLevels.put("19", new int[] {189, 218, 39, 4, 147, 90, 214, 180, 0, 2, 3, 4, 5, 6, 7, 11, 12, 13});
            skillTable.put("10", characterLevels);

    }


    /**
     * Loads the given level as it is: level 0 is not mapped to a default here, and experience
     * stays 0.
     */
    public SkillData(int category, int level) {
        load(category, level);
    }

    // @param level = 0 使用默认级别
    // level不允为负数
    public SkillData(int category, int level, int savedExperience) {
        // Negative levels are rejected before any lookup; level 0 then reads
        // defaultLevels[category], which has entries only for categories 0 and 1.
        if (level < 0)
            throw new IllegalArgumentException("argument[level] must be more than or equal to 0");

        if (level == 0)
            load(category, defaultLevels[category]);
        else
            load(category, level);
        // This is set after load, which never writes experience, so the passed value is kept.
        this.experience = savedExperience;
    }

    /**
     * Copies one table row into this object. The category must index characterNames and
     * skillTable, and the level must have a row under that category. Entries are appended, not
     * cleared, so a second call adds the new skills after the ones already held.
     */
    public final void load(int category, int level) {
        this.category = category;
        this.level = level;
        this.name = characterNames[category];

        Hashtable levelRows = (Hashtable) skillTable.get(String.valueOf(category));
        // A level absent from the character's map, such as level 3 for category 2, gives null
        // here, and reading its length below throws NullPointerException.
        int[] skillData = (int[]) levelRows.get(String.valueOf(level));

        // Slots 0 to 7 are stats, so size counts the skill ids, e.g. a row of 12 ints gives 4
        // skills.
        int size = skillData.length - 8;
        maxHealth = skillData[0];
        maxMana = skillData[1];
        turnSpeed = skillData[2];
        movement = skillData[3];
        damage = skillData[4];
        // Index 6 is magicAttack and index 5 is physicalDefense, as the table header lists them,
        // not in the order the fields are declared.
        this.magicAttack = skillData[6];
        this.physicalDefense = skillData[5];
        this.magicDefense = skillData[7];
        // Both start below every id in the table (ids run 0 to 13), so the first id seen in each
        // tier always replaces them.
        int maxLowTier = -1;
        int maxHighTier = -1;
        // 记录标识小于11与不小于11的两组技能中标识最大者的位置
        for (int i = 0; i < size; ++i) {
            // Each skill id is wrapped in its own one-element int array, which getEntry later
            // returns.
            entries.addElement(new int[]{skillData[8 + i]});
            // Ids 0 to 10 form the low tier and ids 11 to 13 the high tier.
            if (skillData[8 + i] < 11) {
                // The strict comparison keeps the earlier position when an id repeats.
                if (maxLowTier < skillData[8 + i]) {
                    maxLowTier = skillData[8 + i];
                    // The position is size minus one because the element was just appended; after
                    // an earlier load call this count includes the older entries too.
                    lowTierIndex = entries.size() - 1;
                }
            } else if (maxHighTier < skillData[8 + i]) {
                maxHighTier = skillData[8 + i];
                // Same rule as the low tier: only a strictly higher id moves the recorded
                // position.
                highTierIndex = entries.size() - 1;
            }
        }

        for (int i = 0; i < entries.size(); ++i) {

            int[] entry = (int[]) entries.elementAt(i);
        }
    }

    /**
     * After a single load this equals the row length minus 8.
     */
    public final int entryCount() {
        return entries.size();
    }

    /**
     * Returns the stored one-element array itself, so writing to it changes the entry; an index
     * outside 0 to entryCount()-1 makes elementAt throw ArrayIndexOutOfBoundsException.
     */
    public final int[] getEntry(int index) {
        return (int[]) entries.elementAt(index);
    }

    /**
     * Position in entries of the highest skill id below 11, or -1 if load found none. This
     * initializer runs before the constructor body, so the value load assigns is the one that
     * remains.
     */
    public int lowTierIndex     = -1;

    /**
     * Position of the highest skill id of 11 or more, or -1 when the row has none, as for every
     * level of category 7.
     */
    public int highTierIndex    = -1;

}
