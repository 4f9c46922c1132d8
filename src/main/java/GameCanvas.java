/*
 * Runs a full-screen MIDP game screen: a background thread repeats a fixed-rate frame of loading
 * the current state's images, advancing level logic, repainting synchronously, advancing timers
 * and handling input, while paint draws whatever the static state selects. Screen changes go
 * through changeScreen, which sets state and its side effects such as music, the save flag and the
 * level to load. Loading a level reads a map file and a stage data file into a BattleScreen,
 * raising loadProgress and repainting between steps so the loading bar moves while the game thread
 * is busy. keyPressed turns device keys into the shared pendingKey, which processInput consumes
 * once per frame by state and title sub-screen. Progress is kept in the "RS_Angel" record store
 * and shared with BattleScreen through its static hero table.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Implements Runnable so the constructor can start the frame loop on its own thread; paint runs on
 * the UI thread and both share the static state fields below.
 */
public final class GameCanvas extends Canvas implements Runnable {
    //各关卡标题显示的关数,-1 表示不显示
    public static final int[] levelNumbers = {1, 2, 3, 4, 5, -1, 6, 7};
    //标题画面两张文字图片的y坐标
    public static final int[] logoWordY = {5, 30};
    //数字图片
    public static Image digitSheet;
    //背景音乐文件
    public static final String[] musicFiles = {"/title.mid", "/battle.mid", "/stage.mid", "/win.mid"};
    //画面是否可见,不可见时线程不更新
    public volatile boolean running = false;
    //是否需要保存存档
    public static boolean saveRequested = false;
    //存档数据库
    public RecordStore recordStore;
    //声音控制
    public static boolean soundOn = true;
    /**
     * Moves in steps of 20 between 0 and 100 in handleVolumeKey, and drawVolumeMenu fills
     * volume/20 bars, so the starting 40 shows two filled bars.
     */
    public static int volume = 40;
    /**
     * Created once in the constructor from musicFiles; every music helper near the end of the
     * class checks it for null and checks soundOn before using it.
     */
    public static MidiPlayer soundManager;
    //用户的输入响应开关
    public static boolean inputEnabled = true;
    //开始界面的菜单栏索引
    public int menuCursor = 0;
    //默认小字体
    public static Font font = Font.getFont(0x20, Font.STYLE_BOLD, Font.SIZE_SMALL);
    //滚动显示的剧情文本
    public static String storyText = null;
    /**
     * Filled lazily by drawScrollingText from storyText, and only while storyFrameCount is still
     * -1.
     */
    public Vector storyLines = null;
    //输入延时
    public int inputCooldown = 0;
    //箭头动画帧索引
    public static int animFrame = 0;
    //倒计时
    public int countdown;
    //帧时间
    public long frameStart;//当前帧开始的时间
    public long frameEnd;//当前帧结束的时间
    public long frameTime;//一帧所用的时间
    //以下是开始界面资源
    public static Vector petalPaths;//花瓣的路径
    public Image[] logoWords;//logo的文字
    public Image[] petalImages;
    /**
     * Loaded in the boot state and set back to null on entering the title screen or the loading
     * state.
     */
    public Image[] bootLogoImages;
    public static Image backImage;//背景图片
    public Image logoImage;//logo图片
    public Image menuWordImage;//开始界面的菜单文字
    public static Image selectImage;//选项箭头
    public static Image selectLeftImage;//选项：左箭头
    public static Image selectRightImage;//选项：右箭头
    /**
     * Even slots hold the grey-to-white empty bar and odd slots the orange-to-green filled bar;
     * pair i is 6 wide and 16*(i+1) tall.
     */
    public static Image[] volumeBars;//音量控制元素

    //开始界面的子界面状态
    static final int mainMenuState = 0;//主菜单显示状态
    static final int helpState = 4;//帮助信息显示状态
    static final int volumeControl = 5;//音量控制状态
    static final int exitConfirmState = 6;//退出游戏确认状态
    /**
     * Read only while state is gameStart: renderState and handleKey both switch on it, so a value
     * other than the four constants above draws and handles nothing.
     */
    public int subState = mainMenuState;

    /**
     * Built once in the static initializer below by wrapping helpScreenText to 140 pixels;
     * drawHelp pages through it.
     */
    public static Vector helpScreenLines = null;//帮助信息的断行
    //帮助界面分页信息
    public static int pageCount = -1, linesPerPage = -1, pageIndex = -1;
    //剧情文本滚动信息
    public int storyFrameCount = -1;
    /**
     * Frame counter of the story scroll; storyFrameCount (declared just above) stays -1 until the
     * first story frame wraps the text, which signals drawScrollingText to compute the total.
     */
    public int storyFrame = 0;
    /**
     * -1 until the scroll first reaches its end; drawScrollingText then sets it to 0, holds one
     * frame and switches to loading the next time the end is reached.
     */
    public int storyEndRepeats = -1;

    //以下是开始界面资源结束

    //加载界面中主角的动画实例
    public static Player2 hero = null;
    //启动画面的计时器
    public int bootTimer;
    /**
     * bootTimer counts frames only while this is true; drawStartupLogo clears it at 40 to hold the
     * music prompt, and handleMusicPrompt sets it back.
     */
    public boolean timerEnabled = true;
    //游戏界面的战场
    public static BattleScreen stage;
    //当前按下的按键
    public static int pendingKey;

    //游戏状态
    static final int boot = 1;//启动画面状态
    static final int gameStart = 2;//开始界面状态
    static final int levelPlay = 3;//关卡播放状态
    static final int loading = 4;//加载状态
    /**
     * changeScreen never assigns this value to state; asking changeScreen for it only passes
     * pendingKey to the stage, so the stage side must set state when an event starts.
     */
    static final int triggerEvent = 5;//触发事件状态
    static final int storyScreen = 6;//显示剧情文本状态
    static final int exitApp = 7;//退出状态
    /**
     * Entered from the loading branch once the stage is built; drawLevelTitle counts down and then
     * switches to levelPlay.
     */
    static final int showLevel = 8;//显示关卡名字状态

    //当前状态
    public static int state;
    //当前游戏关卡
    public static int level = 1;
    //加载进度
    public static int loadProgress = 0;
    //游戏运行的标志
    public static boolean gameRunning;

    /**
     * 游戏的帧率:确定每一帧延时的时间间隔
     */
    public static long framePeriod = 50;
    //存档的标记
    public boolean hasSave = false;
    //状态变化之后的停顿时间
    public static int pauseTicks = 0;

    //秘籍代码
    public Vector keyBuffer;
    /**
     * Compared against the last four digits typed, kept in keyBuffer by keyPressed.
     */
    public String[] cheatCodes = {"1379", "9731", "1739"};
    /**
     * Set to the index of the last matched code and never cleared here; it stays -1 until a code
     * is typed.
     */
    public static int cheatIndex = -1;

    //花瓣绘制顺序
    public int[] petalOrder;

    //主菜单是否显示
    public boolean menuOpen;

    //对话框展开动画计数
    public static int dialogOpenTicks = 0;

    //关卡是否已开始
    public static boolean levelStartPending;

    //花瓣初始状态,提供三条路径
    static {
        // Each path is [current point, frame counter, x0, y0, x1, y1, ...]; drawTitleBackground
        // changes the first two slots in place, so petal positions carry over between title frames
        // and between canvas instances.
        petalPaths = new Vector();
        petalPaths.addElement(new int[]{0, 0, 141, 24, 138, 30, 135, 36, 129, 39, 125, 43, 121, 45, 117, 47, 112, 49, 106, 51, 101, 53, 95, 55, 87, 56, 79, 57, 73, 56, 66, 55, 58, 53, 53, 52, 46, 49, 40, 46, 34, 42, 27, 39, 20, 37, 12, 37, 3, 37, 0, 39});
        petalPaths.addElement(new int[]{0, 0, 148, 21, 147, 25, 146, 31, 144, 34, 139, 39, 136, 42, 131, 45, 122, 48, 116, 49, 110, 49, 102, 49, 91, 48, 85, 47, 78, 45, 71, 44, 62, 44, 48, 44, 38, 45, 29, 48, 22, 50, 16, 54, 10, 57, 5, 61, 0, 66});
        petalPaths.addElement(new int[]{0, 0, 146, 15, 140, 15, 133, 15, 126, 15, 119, 17, 112, 19, 106, 21, 101, 25, 97, 27, 92, 31, 87, 35, 83, 39, 78, 42, 74, 44, 71, 49, 68, 51, 66, 53, 61, 57, 54, 61, 48, 64, 41, 66, 35, 67, 25, 67, 16, 67, 9, 66, 3, 63, 0, 62});
    }

    //结局对白
    public static String[] creditPages = {"结束?\n有人的地方,\n就有江湖,\n人就是江湖,\n怎么结束呢?\n"};
    //帮助文本
    public static String helpScreenText = "游戏说明:\n隐龙刃究竟是何宝物？为什么会引来这么多人的觊觎？赵晓月又去了哪里？王帅又扮演了一个什么的角色？这一切的一切，又叫张皓风何去何从？拨开眼前的鲜红，孤独的凝望风逝的方向，迷惘、无助，隐龙狂涛，山河色变……操作方式：\n上或数字〔2〕\n为向右上移动光标\n下或数字〔8〕\n为向左下移动光标\n左或数字〔4〕\n为向左上移动光标\n右或数字〔6〕\n为向右下移动光标\n左键为确定键，右键为返回上一步操作键\n其他提示：\n1 轮到我方行动时，按右键，此时头上选项消失，将光标移动到空地上，此时菜单选项显示，按动左键调出菜单，可以进行退出等操作\n2 游戏为自动保存关卡，通过一关后将自动保存。如果游戏失败或者退出将可以使用继续选项。\n3 在游戏中玩家可以绕到敌人背后或者侧面去攻击，这样将令敌人损失更多的血。\n制作人员：\n策划：Riverstone,周一鸣\n程序：Daniel\n美术：青竹\n测试：阿福,大橙子,tomo\n发行商：星海娱乐\n开发商：云帆软件工作室\n联系方式：010-55501234\ncontact@studio.example\n";

    static {
        //初始化帮助文本
        if (helpScreenLines == null) {
            //把文字依照宽度分成若干断行
            helpScreenLines = wrapText(helpScreenText, font, 140, "\n");
            //每页可显示的行数
            linesPerPage = 170 / font.getHeight();
            //页数 = 行数 / 每页行数,有余数时多一页
            pageCount = helpScreenLines.size() / linesPerPage + ((helpScreenLines.size() % linesPerPage) == 0 ? 0 : 1);
            // With a 14-pixel font, linesPerPage is 170/14 = 12; 30 wrapped lines give 30/12 = 2
            // full pages plus one for the remaining 6, so 3 pages, and paging starts at the first.
            pageIndex = 0;
        }

        // Static initializers run in textual order; musicPlaying is declared further down without
        // an initializer, so this false value is not overwritten.
        musicPlaying = false;
    }

    /**
     * 构造方法初始化可用资源
     */
    public GameCanvas() {
        // All drawing below assumes a fixed 176x220 screen, so the canvas takes the whole display.
        this.setFullScreenMode(true);

        //数字图片的初始化
        digitSheet = loadImage("/figue.png");

        //音乐管理初始化
        soundManager = new MidiPlayer(musicFiles);

        // Must be true before the thread starts, since run loops only while it holds.
        gameRunning = true;
        // running stays false until showNotify: frames start once the canvas is shown, when the
        // MIDlet is current and its resources can be loaded.
        //进入启动画面
        changeScreen(boot, 0, boot);

        //音量控制元素初始化
        if (volumeBars == null) {
            // Built once per class load; drawVolumeMenu draws bar pair i at index 2i (empty) and
            // 2i+1 (filled).
            volumeBars = new Image[10];
            for (int i = 0; i < volumeBars.length / 2; i++) {
                // Heights are 16, 32, 48, 64 and 80, all multiples of the 16 gradient bands, so
                // fillGradient gets whole-pixel bands with no remainder band: a 48-tall bar gets
                // 16 bands of 3 pixels.
                volumeBars[i * 2] = createImage(6, 16 * (i + 1));
                volumeBars[i * 2 + 1] = createImage(6, 16 * (i + 1));
                // Each new image's graphics clip covers the whole image, which is what
                // fillGradient measures to size its bands.
                fillGradient(volumeBars[i * 2 + 1].getGraphics(), 0xFF9900, 0x336600, 16);
                fillGradient(volumeBars[i * 2].getGraphics(), 0x999999, 0xFFFFFF, 16);
            }
        }

        (new Thread(this)).start();
    }

    /*
    核心渲染方法
     */
    public final void paint(Graphics g) {
        //设置默认字体
        g.setFont(font);
        BattleScreen.menuFont.getHeight();

        // Once gameRunning turns false nothing more is drawn while run winds down and calls
        // shutdown.
        if (gameRunning) {
            switch (state) {
                //启动画面
                case boot:
                    drawStartupLogo(g);
                    g.setColor(0xFFFFFF);
                    // The stage is dropped in non-level states so its map and images can be
                    // collected.
                    if (stage != null) {
                        stage = null;
                    }
                    break;

                //开始界面
                case gameStart:
                    renderState(g);
                    g.setColor(0xFFFFFF);
                    if (stage != null) {
                        stage = null;
                    }
                    break;

                //关卡播放状态
                case levelPlay:
                // Clip is set to the full screen on both sides of stage.render so what follows in
                // paint draws with a known clip.
                case triggerEvent:
                    // Both the level state and the event state draw the stage. They differ only in
                    // how updateLevel advances it.
                    g.setClip(0, 0, 176, 220);
                    //绘制关卡
                    stage.render(g);
                    g.setClip(0, 0, 176, 220);
                    g.setColor(0x000000);
                    g.setColor(0x000000);
                    break;

                //loading状态
                case loading:
                    // Repainted several times during one frame by refreshScreen calls inside the
                    // level-loading code, so the bar shows each loadProgress step.
                    g.setClip(0, 0, 176, 220);

                    //绘制黑色背景
                    g.setColor(0x000000);
                    g.fillRect(0, 0, 176, 220);
                    //绘制加载界面
                    drawLoadingBarAndSave(g);
                    break;

                case storyScreen:
                    g.setClip(0, 0, 176, 220);
                    //绘制黑色背景
                    g.setColor(0x000000);
                    g.fillRect(0, 0, 176, 220);
                    // Text box 140x180 at (20,20), scrolling one pixel per frame;
                    // drawScrollingText itself switches to loading when the text has finished.
                    drawScrollingText(g, font, 20, 20, 140, 180, 1);
                    //移除舞台
                    if (stage != null) {
                        stage = null;
                    }
                    break;
                // No clip is set before drawLevelTitle because it sets its own clip and fills the
                // whole screen.
                case showLevel:
                    drawLevelTitle(g);
                    break;
                default:
                    break;
            }

            // Leaves the graphics clip at the full screen after every state.
            g.setClip(0, 0, 176, 220);
            g.setColor(0xFF0000);
        }
    }

    /*
    线程的方法
     */
    public final void run() {
        // While the canvas is hidden running is false and the frame body is skipped; the loop ends
        // only when processInput sees exitApp and clears gameRunning.
        while (gameRunning) {
            if (running) {
                frameStart = System.currentTimeMillis();

                //加载当前状态需要的图片
                loadStateImages();

                // refreshScreen blocks until paint has run, so every frame paints after the level
                // step and before timers and input are advanced.
                updateLevel();
                refreshScreen();
                updateState();

                processInput();

                frameEnd = System.currentTimeMillis();
                frameTime = frameEnd - frameStart;
                // Sleeps out the rest of framePeriod, so at 50 ms a frame that took 30 ms sleeps
                // 20 ms, giving at most 20 frames per second; a slower frame is not made up.
                if (frameTime < framePeriod) {
                    try {
                        Thread.sleep(framePeriod - frameTime);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
        //游戏不在运行
        GameMidlet.shutdown();
    }

    /**
     * 启动画面计时
     */
    private void advanceBootTimer() {
        // Only advanced while timerEnabled, so the boot timeline freezes at 40 while the music
        // prompt waits for a key.
        if (timerEnabled) {
            bootTimer++;
        }
    }

    /**
     * 加载当前状态需要显示的图片
     */
    private void loadStateImages() {
        // Called at the start of every frame; the null checks make each image load only on the
        // first frame of a state, while the loading branch runs its whole level load in one frame.
        switch (state) {
            case boot:
                //加载边框式样
                if (BattleScreen.panelImage == null) {
                    BattleScreen.panelImage = loadImage("/conframe.png");
                }
                if (BattleScreen.borderImage == null) {
                    BattleScreen.borderImage = loadImage("/comframe.png");
                }
                if (bootLogoImages == null) {
                    bootLogoImages = new Image[2];
                    bootLogoImages[0] = loadImage("/logo1.png");
                    bootLogoImages[1] = loadImage("/logo2.png");
                    logoImage = loadImage("/logo.png");
                    backImage = loadImage("/back.png");
                    menuWordImage = loadImage("/menuword.png");
                }
                break;
            // Entering the title releases the stage and boot logos and loads the menu art;
            // logoImage and menuWordImage are reloaded together because the loading state drops
            // both.
            case gameStart:
                //关卡卸载
                stage = null;
                if (selectImage == null) {
                    selectImage = loadImage("/select.png");
                }
                if (selectLeftImage == null) {
                    selectLeftImage = loadImage("/selectleft.png");
                }
                if (selectRightImage == null) {
                    selectRightImage = loadImage("/selectright.png");
                }
                if (logoWords == null) {
                    logoWords = new Image[2];
                    logoWords[0] = loadImage("/logoword1.png");
                    logoWords[1] = loadImage("/logoword2.png");
                }

                if (petalImages == null) {
                    petalImages = new Image[3];
                    petalImages[0] = loadImage("/petal1.png");
                    petalImages[1] = loadImage("/petal2.png");
                    petalImages[2] = loadImage("/petal3.png");
                }
                if (backImage == null) {
                    backImage = loadImage("/back.png");
                }

                // Freed here because the boot screen is never shown again after the title.
                if (bootLogoImages != null) {
                    bootLogoImages = null;
                }
                if (logoImage == null) {
                    logoImage = loadImage("/logo.png");
                    menuWordImage = loadImage("/menuword.png");
                }
                break;
            case levelPlay:
                //卸载主角动画实例
                hero = null;
                break;
            // Drops title art and the SpriteData image cache before the level is built, so memory
            // is free for the map and animation data.
            case loading:
                bootLogoImages = null;
                logoImage = null;
                logoWords = null;
                petalImages = null;
                menuWordImage = null;

                if (selectLeftImage == null) {
                    selectLeftImage = loadImage("/selectleft.png");
                }
                if (selectRightImage == null) {
                    selectRightImage = loadImage("/selectright.png");
                }
                if (backImage == null) {
                    backImage = loadImage("/back.png");
                }

                //清除动画数据缓存
                SpriteData.imageCache.clear();

                //加载关卡对应的主角动画实例
                switch (level) {
                    // Picks the animation file shown walking along the loading bar; levels 1, 6
                    // and 8 all use hero0.bin, and each uses animation 31 frame 0.
                    case 1:
                        hero = new Player2(new SpriteData(true, "hero0.bin"));
                        hero.playAnimation(31, 0);
                        break;

                    case 2:
                        hero = new Player2(new SpriteData(true, "hero8.bin"));
                        hero.playAnimation(31, 0);
                        break;

                    case 3:
                        hero = new Player2(new SpriteData(true, "hero1.bin"));
                        hero.playAnimation(31, 0);
                        break;
                    case 4:
                        hero = new Player2(new SpriteData(true, "hero9.bin"));
                        hero.playAnimation(31, 0);
                        break;

                    case 5:
                        hero = new Player2(new SpriteData(true, "hero6.bin"));
                        hero.playAnimation(31, 0);
                        break;
                    case 6:
                        hero = new Player2(new SpriteData(true, "hero0.bin"));
                        hero.playAnimation(31, 0);
                        break;
                    case 7:
                        hero = new Player2(new SpriteData(true, "hero7.bin"));
                        hero.playAnimation(31, 0);
                        break;

                    case 8:
                        hero = new Player2(new SpriteData(true, "hero0.bin"));
                        hero.playAnimation(31, 0);
                        break;
                }

                //即将要加载的关卡
                stage = null;
                // Builds the whole level on the game thread; startLevel sets stage through
                // loadLevelData, so centerView runs on the new stage.
                startLevel(level);
                stage.centerView(176, 220);
                // Leaves the loading state so this branch does not rerun on the next frame; the
                // next paint shows the level title.
                changeScreen(showLevel, state, 0);

                try {
                    // Holds the thread for one second with the last painted loading screen, the
                    // bar at 100 percent, still on display.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                break;

            case storyScreen: {
                if (selectImage == null) {
                    //箭头图片载入
                    selectImage = loadImage("/select.png");
                }
                if (backImage == null) {
                    backImage = loadImage("/back.png");
                }
            }
            break;
        }
    }

    /**
     * 场景切换
     *
     * @param target 目标画面
     * @param previousState 切换前的状态
     * @param levelToLoad   参数
     */
    public final void changeScreen(int target, int previousState, int levelToLoad) {
        // previousState is used only by the loading target and levelToLoad only sets level there;
        // the other targets ignore both.
        switch (target) {
            case boot:
                state = boot;
                GameCanvas.inputEnabled = false;
                break;
            case gameStart:
                // Resets the frame period, which other states may change, so the title always runs
                // at 50 ms a frame.
                framePeriod = 50;
                state = gameStart;
                //切换后的停顿
                setPauseTicks(5);
                // Clears the bar left over from a level load, so the next loading screen starts
                // from empty.
                loadProgress = 0;
                //播放默认音乐
                playSound(0, true);
                //判断是否有存档
                hasSave = hasSaveRecord();

                menuOpen = false;
                break;

            case levelPlay:
                state = levelPlay;
                break;
            case showLevel:
                state = showLevel;
                break;
            case triggerEvent:
                // Does not change state; it forwards the current key to the stage.
                stage.handleEvent(pendingKey);
                break;
            case loading:
                // Coming back from the story, the scroll counter restarts at 0 for the next story.
                if (previousState == storyScreen) {
                    framePeriod = 50;
                    storyFrame = 0;
                }
                // Only a start from the title menu requests a save; drawLoadingBarAndSave writes
                // it and skips level 1.
                if (previousState == gameStart) {
                    saveRequested = true;
                }

                // level must be from 1 to 8, since drawLevelTitle indexes levelNumbers with level
                // - 1.
                level = levelToLoad;
                state = loading;
                //停止音乐
                stopMusic();
                break;

            case storyScreen:
                // The story always restarts at level 1, and subState ends at the main menu so a
                // later return to the title shows the menu.
                subState = 1;
                state = storyScreen;
                level = 1;

                //恢复游戏的运行速度.
                framePeriod = 50;

                subState = mainMenuState;
                break;
            case exitApp:
                // Only the sub-screen changes here. The state becomes exitApp when the dialog is
                // confirmed, and processInput then ends the loop.
                inputEnabled = false;
                subState = exitConfirmState;
                break;
        }
    }

    /**
     * 启动画面计时结束后,处理是否开启音乐的选择
     */
    private void handleBootKey() {
        // Keys are only acted on at tick 40, when the music prompt is shown; input is also
        // disabled until drawDialog finishes opening it.
        if (bootTimer == 40) {
            handleMusicPrompt(pendingKey);
        }
    }

    /**
     * 存档记录是否存在
     */
    private boolean hasSaveRecord() {
        // Opens the store, creating it when absent, and decides only by record count; the store is
        // closed and the field cleared on both paths.
        try {
            recordStore = RecordStore.openRecordStore("RS_Angel", true);
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
        try {
            if (recordStore.getNumRecords() == 0) {
                //数据库关闭
                recordStore.closeRecordStore();
                recordStore = null;
                //没有存档
                return false;
            } else {
                //关闭数据库
                recordStore.closeRecordStore();
                recordStore = null;
                //已有存档
                return true;
            }
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 读取存档记录
     */
    private boolean loadSaveRecord() {
        try {
            // The same store that drawLoadingBarAndSave writes; it keeps one record, since each
            // save deletes the old one before adding.
            recordStore = RecordStore.openRecordStore("RS_Angel", true);
            //没有记录
            if (recordStore.getNumRecords() == 0) {
                recordStore.closeRecordStore();
                recordStore = null;
                return false;
            } else {
                //读取最后一条记录
                byte[] data = recordStore.getRecord(recordStore.getNextRecordID() - 1);

                // Reads the record with ID getNextRecordID() - 1, the last one added; its layout
                // is (category, level, experience) triples then one level byte, so a 7-byte record
                // gives triples at 0 and 3, the loop stops at 6, and data[6] is the level.
                for (int count = 0; count < data.length - 1; count += 3) {
                    //存档数据以3个为一组
                    SkillData sd = new SkillData(data[count], data[count + 1], data[count + 2]);
                    BattleScreen.heroDataByKey.put(String.valueOf(data[count]), sd);
                }
                //关卡信息
                level = data[data.length - 1];
                // The saved level then goes to changeScreen(loading, ..., level) in handleMenuKey.
                recordStore.closeRecordStore();
                recordStore = null;
                return true;
            }

        } catch (RecordStoreFullException e) {
            e.printStackTrace();
        } catch (RecordStoreNotFoundException e) {
            e.printStackTrace();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 开始界面主菜单的按键处理
     *
     * @param key
     */
    private void handleMenuKey(int key) {

        // The first key only opens the panel; later keys move the cursor among five items 0 to 4.
        if (menuOpen) {
            switch (key) {
                // Up and left move the cursor back, wrapping 0 to 4; without a save, item 1
                // (continue) is skipped, so from 2 the cursor lands on 0.
                case 1: {
                    if (menuCursor == 0) {
                        menuCursor = 4;
                        break;
                    }

                    menuCursor--;

                    //没有存档记录,跳过
                    if (!hasSave && menuCursor == 1) {
                        menuCursor--;
                    }
                }
                break;
                // Down and right move forward modulo 5; without a save, 0 steps to 1 and then on
                // to 2, and 4 wraps to 0.
                case 2:
                    menuCursor = ((menuCursor + 1) % 5);

                    //没有存档记录,跳过
                    if (!hasSave && menuCursor == 1) {
                        menuCursor++;
                    }

                    break;

                case 3: {
                    if (menuCursor == 0) {
                        menuCursor = 4;
                        break;
                    }

                    menuCursor--;

                    //没有存档记录,跳过
                    if (!hasSave && menuCursor == 1) {
                        menuCursor--;
                    }
                }
                break;
                case 4:
                    menuCursor = (menuCursor + 1) % 5;

                    //没有存档记录,跳过
                    if (!hasSave && menuCursor == 1) {
                        menuCursor++;
                    }

                    break;

                // Confirm acts on the highlighted item; items 2 and 3 only switch the sub-screen,
                // while new game and continue leave the title through the loading state.
                case 5:
                    switch (menuCursor) {
                        case 0://新游戏
                            changeScreen(loading, state, 1);
                            break;
                        case 1://继续游戏
                            // Continue does nothing when no record is found, so the title stays.
                            if (loadSaveRecord()) {
                                changeScreen(loading, state, level);
                            }
                            break;
                        case 2://帮助
                            subState = helpState;
                            break;
                        case 3://音量控制
                            subState = volumeControl;
                            break;
                        case 4://退出
                            // Clearing dialogOpenTicks first makes the exit dialog open from zero
                            // height.
                            resetDialogState();
                            changeScreen(exitApp, state, 0);
                            break;
                    }
                    break;

            }
        } else {
            //任意键打开菜单
            if (key != 0) {
                // Any nonzero logical key opens the menu, including 8 and 10 from the digit keys 1
                // and 7.
                BattleScreen.startPanelOpening(true);
                menuOpen = true;
            }
        }

    }

    /**
     * 帮助界面按键处理
     *
     * @param key
     */
    private void handleHelpKey(int key) {
        // Up and down turn pages, clamped to 0 and pageCount - 1; back returns to the menu and
        // rewinds to page 0.
        switch (key) {
            case 1:
                if (pageIndex > 0) {
                    --pageIndex;
                }
                break;

            case 2:
                if (pageIndex < pageCount - 1) {
                    ++pageIndex;
                }
                break;

            case 7:
                //返回开始界面
                subState = mainMenuState;
                pageIndex = 0;
                break;
        }

    }

    /**
     * 剧情文本界面按键处理
     *
     * @param key
     */
    private void handleStoryKey(int key) {
        // Direction keys are ignored; back skips the rest of the story and loads the current level
        // at once.
        switch (key) {
            case 1:
            case 2:
            case 3:
            case 4:
                break;

            case 7:
                changeScreen(loading, state, level);
                break;
        }
    }

    /**
     * 开始界面的音量设置
     *
     * @param key
     */
    private void handleVolumeKey(int key) {
        // Left and right change volume by 20 within 0 to 100; up and down do nothing.
        switch (key) {
            case 1:
            case 2:
                break;

            case 3:
                if (volume > 0) {
                    // Music is stopped before soundOn is cleared, because stopMusic does nothing
                    // once soundOn is false.
                    if (volume == 20) {
                        stopMusic();
                    }
                    volume -= 20;
                    soundManager.setVolume(volume);

                    if (volume == 0) {
                        soundOn = false;
                    }
                }
                break;

            // soundOn is set before the check below so that playSoundWithVolume passes its soundOn
            // test when going from 0 to 20.
            case 4:
                if (volume < 100) {
                    volume += 20;
                    soundManager.setVolume(volume);
                    soundOn = true;

                    // Only the step up from silence restarts track 0; higher steps just change the
                    // player volume.
                    if (volume == 20) {
                        playSoundWithVolume(0, volume, true);
                    }
                }
                break;

            case 7:
                //返回开始界面
                subState = mainMenuState;
                break;
        }
    }

    /**
     * 退出游戏确认的按键处理
     *
     * @param key
     */
    private void handleExitKey(int key) {
        // Confirm marks the exit; processInput acts on exitApp on the next frame.
        switch (key) {
            case 1:
            case 2:
            case 3:
            case 4:
                break;

            case 5:
                // On the next frame processInput sets gameRunning to false, run exits, and shutdown
                // is called.
                state = exitApp;
                break;

            // changeScreen(gameStart) replays the title music, rechecks the save and closes the
            // menu panel.
            case 7:
                subState = mainMenuState;
                changeScreen(gameStart, state, 0);
                break;
        }
    }

    /**
     * 开始界面按键分发,按当前子界面交给对应的处理方法
     *
     * @param key
     */
    private void handleKey(int key) {
        // inputCooldown is counted down once per title paint in renderState, so a held key is
        // handled at most once every 4 frames.
        if (inputCooldown != 0) {
            return;
        }
        // Back (7) sets no cooldown, since processInput clears it after one frame anyway.
        switch (key) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                if (inputCooldown == 0) {
                    inputCooldown = 4;
                }
                break;
        }
        // subState picks which handler gets the key; each handler ignores keys it has no case for.
        switch (subState) {
            case mainMenuState:
                handleMenuKey(key);
                break;
            case helpState:
                handleHelpKey(key);
                break;
            case volumeControl:
                handleVolumeKey(key);
                break;
            case exitConfirmState:
                handleExitKey(key);
                break;
        }
    }

    /**
     * 不同状态更新方法
     */
    private void updateState() {
        // Only the boot timeline advances here; other states keep their own counters in their draw
        // methods.
        switch (state) {
            case boot:
                advanceBootTimer();
                break;
            default:
                break;
        }

    }

    /**
     * 更新关卡逻辑
     */
    private static void updateLevel() {
        // Runs before the repaint each frame; levelPlay starts a phase every frame, and
        // triggerEvent steps the script and then runs the current step, in that order.
        switch (state) {
            case levelPlay: {
                stage.beginPhase();
            }
            break;
            case triggerEvent: {
                //播放脚本
                stage.advanceScript();
                stage.runCurrentStep();
            }
            break;
        }
    }

    /**
     * 设置停顿帧数
     *
     * @param ticks
     */
    private static void setPauseTicks(int ticks) {
        pauseTicks = ticks;
    }

    /**
     * 重置对话框动画,并暂停响应用户输入
     */
    public static void resetDialogState() {
        // Called before opening a dialog so it unfolds from zero height; drawDialog turns input
        // back on once the opening is done.
        dialogOpenTicks = 0;
        inputEnabled = false;
    }

    /**
     * 按当前状态处理用户输入
     */
    private void processInput() {
        // Input is dropped while a dialog is opening; pauseTicks is spent only while input is
        // enabled, so a pause set during a dialog starts after the dialog opens.
        if (!inputEnabled) {
            return;
        } else if (pauseTicks > 0) {
            // After a switch to the title, 5 frames pass, about 250 ms at 50 ms a frame, before
            // keys are read.
            --pauseTicks;
            return;
        }

        // Loading and showLevel states ignore input.
        switch (state) {
            case boot:
                this.handleBootKey();
                break;
            case gameStart:
                handleKey(pendingKey);
                break;
            case levelPlay:
            case triggerEvent:
                stage.handleEvent(pendingKey);
                break;
            case storyScreen:
                handleStoryKey(pendingKey);
                break;
            // Clearing gameRunning ends the loop in run, which then calls GameMidlet.shutdown.
            case exitApp://退出
                gameRunning = false;
                break;
            default:
                break;
        }

        //确定键和返回键只响应一次
        switch (pendingKey) {
            // Confirm and back are consumed after one frame so they act once per press; direction
            // keys stay set until keyReleased and repeat every frame.
            case 5:
            case 7:
                pendingKey = 0;
                break;
        }
    }

    /**
     * 按键映射:1上 2下 3左 4右 5确定 7返回
     *
     * @param key
     */
    public final void keyPressed(int key) {
        // Maps device key codes to logical keys 1 up, 2 down, 3 left, 4 right, 5 confirm and 7
        // back; digits 2, 8, 4, 6 and 5 (Canvas KEY_NUM codes 50, 56, 52, 54, 53) act as the same
        // keys.
        super.keyPressed(key);

        // Unknown codes leave pendingKey as it was, for example the previous key if it has not
        // been released.
        switch (key) {
            case -7://右软键
                pendingKey = 7;
                break;

            case -6:
            case -5:
            case 53:
                pendingKey = 5;
                break;

            case -4:
            case 54:
                pendingKey = 4;
                break;

            case -3:
            case 52:
                pendingKey = 3;
                break;

            case -2:
            case 56:
                pendingKey = 2;
                break;

            case -1:
            case 50:
                pendingKey = 1;
                break;

            // Digit keys 1 and 7 produce logical keys 8 and 10, which none of the title handlers
            // react to.
            case 49:
                pendingKey = 8;
                break;

            case 55:
                pendingKey = 10;
                break;
            default:
                break;
        }

        //秘籍代码的按键缓冲
        if (keyBuffer == null) {
            // Seeded with four "5" entries so the buffer always holds four characters and no
            // partial code can match at start.
            keyBuffer = new Vector();
            keyBuffer.addElement("5");
            keyBuffer.addElement("5");
            keyBuffer.addElement("5");
            keyBuffer.addElement("5");
        }

        //记录秘籍代码的数字键
        switch (key) {
            // Only digits 1, 3, 7 and 9 enter the buffer: each push drops the oldest entry,
            // keeping four; other keys leave it unchanged.
            case 49:
                keyBuffer.addElement("1");
                keyBuffer.removeElementAt(0);
                break;
            case 51:
                keyBuffer.addElement("3");
                keyBuffer.removeElementAt(0);
                break;
            case 55:
                keyBuffer.addElement("7");
                keyBuffer.removeElementAt(0);
                break;
            case 57:
                keyBuffer.addElement("9");
                keyBuffer.removeElementAt(0);
                break;
            default:
                break;
        }

        // Joins the four entries, so after pressing 1, 3, 7, 9 the string is "1379", which matches
        // code 0.
        String buf = "";
        for (int count = 0; count < keyBuffer.size(); count++) {
            //连接秘籍代码
            buf += keyBuffer.elementAt(count);
        }

        // A match resets the buffer to four "5"s, so the same code must be typed again in full to
        // match again.
        for (int j = 0; j < cheatCodes.length; j++) {
            if (buf.compareTo(cheatCodes[j]) == 0) {//匹配到秘籍代码
                cheatIndex = j;
                //重置按键缓冲
                keyBuffer.removeAllElements();
                keyBuffer.addElement("5");
                keyBuffer.addElement("5");
                keyBuffer.addElement("5");
                keyBuffer.addElement("5");
            }
        }
    }

    /**
     * 加载资源图片
     *
     * @param imageName
     * @return 图片,加载失败时为 null
     */
    public static Image loadImage(String imageName) {
        // Returns null when the resource cannot be read; the lazy loaders above test for null, so
        // a failed image is retried on later frames.
        Image loadedImage = null;
        try {
            loadedImage = Image.createImage(imageName);
        } catch (IOException e) {
            loadedImage = null;
            e.printStackTrace();
        }
        return loadedImage;
    }

    /**
     * 创建可绘制的空白图片
     *
     * @param imageWidth 宽度
     * @param imageHeight 高度
     */
    public static Image createImage(int imageWidth, int imageHeight) {
        // A new mutable image, white as MIDP creates it, that can be drawn on through getGraphics.
        return Image.createImage(imageWidth, imageHeight);
    }

    /**
     * 绘制音量控制
     *
     * @param g
     */
    public static void drawVolumeMenu(Graphics g) {
        // Draws the whole volume screen each frame: title, on or off text, animated left and right
        // arrows and five bars.
        BattleScreen.drawPanel(g, 0, 0, 176, 220, 1);
        int[] textPos = {30, 60, 60};
        int[] arrowPos = {30, 130};
        int[] volumePos = {54, 165};

        g.setClip(0, 0, 176, 220);

        // Anchor 40 is Graphics.BOTTOM | Graphics.RIGHT, so the background image sits in the
        // bottom-right corner.
        g.drawImage(backImage, 176, 220, 40);
        g.drawString("声音控制", 88, textPos[0], Graphics.TOP | Graphics.HCENTER);
        g.drawString((GameCanvas.soundOn ? "开" : "关"), 88, textPos[1], Graphics.TOP | Graphics.HCENTER);

        // selectLeftImage and selectRightImage hold four frames stacked vertically; the clip shows
        // one frame and animFrame shifts the image up by whole frames.
        int selectWidth = selectLeftImage.getWidth();
        int selectHeight = selectLeftImage.getHeight() / 4;
        g.setClip(arrowPos[0], arrowPos[1], selectWidth, selectHeight);
        g.drawImage(selectLeftImage, arrowPos[0], arrowPos[1] - animFrame * selectHeight, 0);
        // The right arrow mirrors the left one, 30 pixels in from the right edge.
        g.setClip(176 - arrowPos[0] - selectWidth, arrowPos[1], selectWidth, selectHeight);
        g.drawImage(selectRightImage, 176 - arrowPos[0] - selectWidth, arrowPos[1] - animFrame * selectHeight, 0);
        g.setClip(0, 0, 176, 220);

        //绘制音量
        for (int count = 0; count < 5; count++) {
            // Bar count sits at x = 54 + 14*count with its bottom at y 165; count 2 is 48 tall, so
            // its top is 117.
            g.setColor(0xCCCCCC);
            g.drawRect(volumePos[0] + count * 14 - 1, volumePos[1] - 16 * (count + 1) - 1, 7, 16 * (count + 1) + 1);
            g.drawImage(volumeBars[count * 2], volumePos[0] + count * 14, volumePos[1] - 16 * (count + 1), 0);
            // With volume 60, volume/20 = 3, so bars 0 to 2 get the filled image over the empty
            // one.
            if (volume / 20 > count) {
                g.drawImage(volumeBars[count * 2 + 1], volumePos[0] + count * 14, volumePos[1] - 16 * (count + 1), 0);
            }
        }
    }

    /**
     * 绘制帮助信息
     *
     * @param g
     * @param menuFont 字体
     * @param textY    标题的y坐标
     * @param textBlockWidth 文本宽度
     */
    public static void drawHelp(Graphics g, Font menuFont, int textY, int textBlockWidth) {
        // Draws page pageIndex of the wrapped help text, the page arrows and the title, and
        // restores the caller's font.
        BattleScreen.drawPanel(g, 0, 0, 176, 220, 1);
        Font old = g.getFont();
        g.setFont(menuFont);
        g.setClip(0, 0, 176, 220);
        g.setColor(0x000000);
        // Anchor 40 places the background by its bottom-right corner at the screen corner.
        g.drawImage(backImage, 176, 220, 40);

        //绘制当前页的文本
        for (int j = 0; j < linesPerPage; j++) {
            // Stops at the end of the text, so the last page may hold fewer than linesPerPage
            // lines.
            if (helpScreenLines.size() == j + pageIndex * linesPerPage) {
                break;
            }
            String line = (String) helpScreenLines.elementAt(j + pageIndex * linesPerPage);
            // Line j goes one line height below the previous one, starting one line under the
            // title at textY, and the block is centred: (176 - 140)/2 = 18.
            g.drawString(line, (176 - textBlockWidth) / 2, textY + (j + 1) * menuFont.getHeight(), Graphics.TOP | Graphics.LEFT);
        }

        // selectImage holds four frames side by side; the back-page arrow is drawn rotated 180
        // degrees right of centre and the next-page arrow left of centre, each only when a page
        // lies that way.
        int arrowFrameWidth = selectImage.getWidth() / 4;
        int selectHeight = selectImage.getHeight();
        int selectY = 215 - selectHeight;
        if (pageIndex > 0) {
            g.setClip(88 + arrowFrameWidth, selectY, arrowFrameWidth, selectHeight);
            g.drawRegion(selectImage, animFrame * arrowFrameWidth, 0, arrowFrameWidth, selectHeight, Sprite.TRANS_ROT180, 88 + arrowFrameWidth, selectY, 0);
        }
        if (pageIndex < pageCount - 1) {
            g.setClip(88 - arrowFrameWidth, selectY, arrowFrameWidth, selectHeight);
            g.drawImage(selectImage, 88 - arrowFrameWidth - animFrame * arrowFrameWidth, selectY, 0);
        }

        //绘制标题
        g.setClip(0, 0, 176, 220);
        g.drawString("帮助", 88, textY, Graphics.TOP | Graphics.HCENTER);

        g.setFont(old);
    }

    /**
     * 绘制标题背景
     *
     * @param g
     */
    private void drawTitleBackground(Graphics g) {
        // Draws the black title backdrop, logo, logo words and three falling petals; petal
        // positions advance as a side effect, so it is meant to be called once per frame.
        g.setClip(0, 0, 176, 220);
        g.setColor(0x000000);
        g.fillRect(0, 0, 176, 220);
        g.drawImage(logoImage, 88, 0, Graphics.TOP | Graphics.HCENTER);
        //绘制logo文字
        g.drawImage(logoWords[0], 0, logoWordY[0], Graphics.TOP | Graphics.LEFT);
        g.drawImage(logoWords[1], logoWords[0].getWidth(), logoWordY[1], Graphics.TOP | Graphics.LEFT);
        //花瓣对应的路径索引
        Vector petals = new Vector();
        // Each wrapper holds its own index, so the lookup below reduces to petalOrder[count].
        for (int count = 0; count < petalImages.length; count++) {
            petals.addElement(new int[]{count});
        }
        // Petal image 0 follows path 2, image 1 path 0 and image 2 path 1.
        if (petalOrder == null) {
            petalOrder = new int[]{2, 0, 1};
        }

        for (int count = 0; count < petalImages.length; count++) {
            int index = ((int[]) petals.elementAt(petalOrder[count]))[0];
            //路径数组:[0]当前点,[1]帧计数,其后为各点坐标
            int[] path = (int[]) petalPaths.elementAt(index);
            // The point is read before the counters change, so the petal is drawn at its current
            // point this frame.
            final int idx = path[0];
            ++path[1];
            g.drawImage(petalImages[count], path[idx * 2 + 2], path[idx * 2 + 3], Graphics.TOP | Graphics.LEFT);

            // Each point is held for two frames: the counter goes 1, then 2, and on reaching 2 the
            // point advances and the counter resets.
            if (path[1] > 1) {
                // The number of points is (length - 2)/2; a path of 25 points goes from point 24
                // back to 0.
                path[0] = ((path[0] + 1 >= (path.length - 2) / 2) ? 0 : path[0] + 1);
                path[1] = 0;
            }
        }
    }

    /**
     * 绘制开始界面主菜单
     *
     * @param g
     */
    private void drawMainMenu(Graphics g) {
        //菜单项数量:有存档时多一项
        int itemCount = hasSave ? 5 : 4;
        // itemCount, declared just above, counts continue only when a save exists; the panel size
        // term below is then 16*5+30 = 110, or 94 without a save.
        int selectWidth = selectImage.getWidth() / 4;
        int selectHeight = selectImage.getHeight();

        drawTitleBackground(g);

        if (menuOpen) {
            // The panel is drawn only after the first key, when handleMenuKey sets menuOpen.
            BattleScreen.showPanel(g, 5, 133, 16 * itemCount + 30, 82, 5, 2);
            int borderWidth = BattleScreen.borderImage.getWidth();
            int borderHeight = BattleScreen.borderImage.getHeight();
            int count = 0;

            // The right edge used to clip items is panelLeft + panelInnerWidth; items past it are
            // cut or skipped below.
            int panelLeft = 5 + borderWidth;
            int panelInnerWidth = BattleScreen.panelWidth - 2 * borderHeight;

            //绘制选项
            for (; count < 5; count++) {
                // Items are laid out horizontally every 16 pixels from x 20.
                int menuX = 20 + count * 16;
                int menuY;
                int regionWidth = 13;
                int regionHeight = 52;
                // menuWordImage has two 13-pixel columns per item, normal then highlighted, so
                // item 2 starts at source x 52 and its highlighted form at 65.
                int sourceX = count * regionWidth * 2;

                // Without a save, item 1 is not drawn and later items move 16 pixels left to close
                // the gap.
                if (!hasSave) {
                    menuX = ((count > 1)) ? (menuX - 16) : menuX;
                    if (count == 1) {
                        continue;
                    }
                }

                //选中项上移并使用高亮文字
                if (menuCursor == count) {
                    // The selected item is drawn 2 pixels higher and from the highlighted column.
                    menuY = 146;
                    sourceX += regionWidth;
                } else {
                    menuY = 148;
                }

                // An item past the inner edge is skipped; one crossing it is narrowed, for example
                // edge 95 and menuX 84 gives width 13 - (97 - 95) = 11.
                if (menuX < panelLeft + panelInnerWidth) {
                    if (menuX + regionWidth > panelLeft + panelInnerWidth) {
                        regionWidth -= (menuX + regionWidth) - (panelLeft + panelInnerWidth);
                    }
                    g.setClip(menuX, menuY, regionWidth, regionHeight);
                    g.drawImage(menuWordImage, menuX - sourceX, menuY, 0);
                }
            }
        }

        // An animated arrow in the bottom-left corner, framed the same way as the help arrows.
        g.setClip(0, 220 - selectHeight, selectWidth, selectHeight);
        g.drawImage(selectImage, 0 - animFrame * selectWidth, 220 - selectHeight, 0);
    }

    /**
     * 开始界面各子界面的绘制
     *
     * @param g
     */
    private void renderState(Graphics g) {
        // The title input cooldown counts down here, once per paint, not in the frame loop.
        if (inputCooldown > 0) {
            --inputCooldown;
        }
        // Cycles the shared arrow frame 0 to 3 on every title paint.
        if ((animFrame = (animFrame + 1) % 4) < 0) {
            animFrame = 0;
        }

        switch (subState) {
            case mainMenuState:
                drawMainMenu(g);
                break;
            case helpState:
                g.setColor(0x000000);
                g.fillRect(0, 0, 176, 220);
                drawHelp(g, font, 20, 140);
                break;

            case volumeControl:
                g.setColor(0x000000);
                g.fillRect(0, 0, 176, 220);
                drawVolumeMenu(g);
                break;

            case exitConfirmState:
                drawTitleBackground(g);
                // fillMode 2 skips the black fill, so the exit prompt unfolds over the title
                // backdrop drawn just before.
                drawDialog(g, new String[]{"是否退出游戏", "是", "否"}, 2);
                break;
        }
    }

    /**
     * 启动时是否开启音乐的选择
     *
     * @param key
     */
    private void handleMusicPrompt(int key) {
        // Answers the boot music prompt; both answers go to the title and re-enable the boot
        // timer.
        switch (key) {
            case 1:
            case 2:
            case 3:
            case 4:
                break;

            // Sound is turned on before changeScreen so that its playSound call starts the title
            // music.
            case 5:
                soundOn = true;
                changeScreen(gameStart, state, 0);
                timerEnabled = true;
                break;

            // Sound is off when changeScreen runs, so no music starts.
            case 7:
                soundOn = false;
                changeScreen(gameStart, state, 0);
                //无声音
                volume = 0;
                // Volume 0 shows no bars; raising it from there in the volume screen turns sound
                // back on.
                timerEnabled = true;
                break;
        }
    }

    /**
     * 绘制展开的确认对话框
     *
     * @param g
     * @param dialogTexts [0]提示内容,[1]左键文字,[2]右键文字
     * @param fillMode 为0时先填充黑色背景
     */
    public static void drawDialog(Graphics g, String[] dialogTexts, int fillMode) {
        // Each call opens the dialog one step; callers call it once per frame until
        // dialogOpenTicks reaches 16.
        g.setClip(0, 0, 176, 220);
        // Only fillMode 0 clears the screen to black first; any other value draws over what is
        // already there.
        switch (fillMode) {
            case 0: {
                g.setColor(0);
                g.fillRect(0, 0, 176, 220);
            }
            break;
        }
        //字符串颜色
        g.setColor(0xFFFFFF);
        //半个框的高度
        int halfBandHeight = (dialogOpenTicks < 8 ? dialogOpenTicks * 2 : 16);

        // The band half-height, declared just above, grows 2 pixels per tick and stops at 16 from
        // tick 8, so the band spans y 130 to 162 around y 146 once open.
        g.setFont(GameCanvas.font);
        // Input stays off for ticks 0 to 15, even though the band is fully open from tick 8; the
        // key labels and input come on at tick 16.
        if (dialogOpenTicks < 16) {
            //展开过程中不响应用户输入
            inputEnabled = false;
            ++dialogOpenTicks;
        } else {
            // Anchor 36 is BOTTOM | LEFT and 40 is BOTTOM | RIGHT, placing the two answers in the
            // bottom corners above the soft keys.
            drawOutlinedString(g, dialogTexts[1], 255, 255, 255, 0, 0, 0, 0, 220, 36);
            drawOutlinedString(g, dialogTexts[2], 255, 255, 255, 0, 0, 0, 176, 220, 40);
            //展开完成后响应用户输入
            inputEnabled = true;
        }

        // The two band edges are drawn before the clip is narrowed so they are not cut off.
        g.drawLine(0, 146 - halfBandHeight, 176, 146 - halfBandHeight);

        g.drawLine(0, 146 + halfBandHeight, 176, 146 + halfBandHeight);

        // The prompt is clipped to the band, so it shows gradually as the band opens.
        g.setClip(0, 146 - halfBandHeight, 176, halfBandHeight * 2);
        //绘制对白内容
        drawOutlinedString(g, dialogTexts[0], 255, 255, 255, 0, 0, 0, 88, 138, Graphics.TOP | Graphics.HCENTER);
    }


    /**
     * 绘制加载进度,需要时保存存档
     *
     * @param g
     */
    private void drawLoadingBarAndSave(Graphics g) {
        // Draws the bar panel, the fill for loadProgress, the walking hero and, once per loading,
        // writes the save record.
        g.setClip(0, 0, 176, 220);
        g.setColor(0x000000);

        g.setColor(0xFFFFFF);
        g.setColor(0x0000FF);
        BattleScreen.drawPanel(g, 30, 110, 116, 23, 2);
        int height = 6;
        g.setColor(0xFA5C00);
        // The fill is 100*loadProgress/100 pixels wide from x 38, so at 70 percent it is 70
        // pixels.
        g.fillRect(38, 110 + 13, 100 * loadProgress / 100, height);
        if (loadProgress != 0) {
            g.setColor(0xF7CA00);
            g.drawLine(38, 110 + 14, 38 + 100 * loadProgress / 100 - 1, 110 + 14);
        }
        // The hero is drawn at x 38 + loadProgress, so it moves along with the bar's end, and its
        // animation advances one frame per paint.
        if (hero != null) {
            hero.paintAt(g, 38 + loadProgress, 110 + 7, 0, 0);
            hero.advanceFrame();
        }
        // Cleared after one write attempt, even for level 1, which is never saved, and even when
        // the write fails.
        if (saveRequested) {
            if (level != 1) {
                try {

                    // Opened with create set, so the first save makes the store.
                    recordStore = RecordStore.openRecordStore("RS_Angel", true);

                    //删除旧存档
                    if (recordStore.getNumRecords() != 0) {
                        // The newest record is deleted so the store keeps one save; loadSaveRecord
                        // reads back by the same getNextRecordID() - 1 rule.
                        recordStore.deleteRecord(recordStore.getNextRecordID() - 1);
                    }

                    int index = 0;
                    // One byte per field plus a trailing level byte: two heroes make 7 bytes, the
                    // level at index 6.
                    byte[] data = new byte[3 * BattleScreen.heroDataByKey.size() + 1];
                    Enumeration enm = BattleScreen.heroDataByKey.elements();
                    while (enm.hasMoreElements()) {
                        SkillData sd = (SkillData) enm.nextElement();
                        data[index * 3] = (byte) sd.category;
                        data[index * 3 + 1] = (byte) sd.level;
                        data[index * 3 + 2] = (byte) sd.experience;
                        index++;
                    }
                    //最后一个字节为关卡
                    data[BattleScreen.heroDataByKey.size() * 3] = (byte) level;
                    // Each field was cast to one signed byte, so loadSaveRecord gets the same
                    // values back only while they lie in -128 to 127.
                    recordStore.addRecord(data, 0, data.length);
                    recordStore.closeRecordStore();
                    recordStore = null;
                } catch (RecordStoreFullException e) {
                    e.printStackTrace();
                } catch (RecordStoreNotFoundException e) {
                    e.printStackTrace();
                } catch (RecordStoreException e) {
                    e.printStackTrace();
                }

            }
            // The flag is always cleared here, so only the first loading paint after a title start
            // saves.
            saveRequested = false;
        }
    }

    /**
     * 滚动显示剧情文本,结束后进入加载状态
     *
     * @param g
     * @param menuFont
     * @param textX
     * @param textY
     * @param textWidth
     * @param textHeight
     * @param scrollStep 每帧滚动的高度
     */
    private void drawScrollingText(Graphics g, Font menuFont, int textX, int textY, int textWidth, int textHeight, int scrollStep) {
        // Scrolls storyText up through a box one step per frame, fades lines at both edges and
        // switches to loading when the scroll is done.
        animFrame = (animFrame + 1) % 4;
        int cornerArrowWidth = selectImage.getWidth() / 4;
        int selectHeight = selectImage.getHeight();
        //首次绘制时断行并计算滚动的总帧数
        if (storyFrameCount == -1) {
            storyLines = wrapText(storyText, menuFont, textWidth, "\n");
            // Total frames is the text height in steps plus textHeight; 10 lines of 14 pixels at
            // step 1 give 140 + 180 = 320 frames, and a zero height counts as 1.
            storyFrameCount = ((storyLines.size() * menuFont.getHeight() / scrollStep == 0) ? storyLines.size() * menuFont.getHeight() / scrollStep + 1 : storyLines.size() * menuFont.getHeight() / scrollStep) + textHeight;
            storyFrame = 0;
            storyEndRepeats = -1;
            // Ensures at least one box height of frames.
            if (textHeight / scrollStep > storyFrameCount) {
                storyFrameCount = textHeight / scrollStep;
            }
        }

        Font old = g.getFont();
        g.setFont(menuFont);

        g.setColor(0x000000);
        g.setClip(0, 0, 176, 220);
        g.setClip(textX, textY, textWidth, textHeight);

        //遍历字符串
        if (storyFrame < storyFrameCount) {
            // Every line is positioned each frame; only the clip and the edge rules below decide
            // what shows.
            for (int count = 0; count < storyLines.size(); count++) {
                boolean lineVisible = true;
                String text = (String) storyLines.elementAt(count);
                int lineHeight = menuFont.getHeight();
                // At storyFrame 0 the first line sits just above the bottom edge. Every line then
                // rises by scrollStep pixels per frame.
                int y = textY + textHeight - (storyFrame + 1) * scrollStep + count * lineHeight;
                //设置文字的颜色为白色
                g.setColor(0xFFFFFF);
                //靠近上下边缘的行颜色渐变,边缘的行不绘制
                if (y + lineHeight >= textY + textHeight && y < textY + textHeight) {
                    // A line crossing the bottom edge is hidden, the next one up is drawn dark
                    // grey and the one after light grey, fading lines in.
                    lineVisible = false;
                }
                // Later colour checks overwrite earlier ones, so a line close to both edges takes
                // the last matching colour.
                if (y + (2 * lineHeight) >= textY + textHeight && y + lineHeight < textY + textHeight) {
                    g.setColor(0x646464);
                }
                if (y + (3 * lineHeight) >= textY + textHeight && y + (2 * lineHeight) < textY + textHeight) {
                    g.setColor(0xC8C8C8);
                }
                // The top edge mirrors the bottom: the line crossing it is hidden and the two
                // below fade from dark to light grey.
                if (y <= textY && y + lineHeight > textY) {
                    lineVisible = false;
                }
                if (y - lineHeight <= textY && y > textY) {
                    g.setColor(0x646464);
                }
                if (y - (2 * lineHeight) <= textY && y - lineHeight > textY) {
                    g.setColor(0xC8C8C8);
                }
                if (lineVisible) {
                    //绘制文本
                    g.drawString(text, textX, y, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        // Advances even past the end, so the end check below sees storyFrameCount exactly once per
        // pass.
        storyFrame++;

        // The first time the end is reached, storyEndRepeats goes from -1 to 0 and the last frame
        // is drawn once more. The second time, the state changes to loading.
        if (storyFrame == storyFrameCount) {
            //显示结束
            if (storyEndRepeats == -1) {
                // Steps back one frame so the end is reached again on the next call.
                storyFrame--;
                storyEndRepeats = 0;
            } else {
                if (storyEndRepeats == 0) {

                    // The story leads into the current level; changeScreen then resets storyFrame.
                    changeScreen(loading, state, level);
                } else {
                    storyFrame--;
                    storyEndRepeats = storyEndRepeats - 1;
                }

            }
        }
        // A bottom-right animated arrow, using the same four-frame strip as the help screen.
        g.setClip(0 + (176 - cornerArrowWidth), 0 + (220 - selectHeight), cornerArrowWidth, selectHeight);
        g.drawImage(selectImage, 0 + (176 - cornerArrowWidth) - animFrame * cornerArrowWidth, 0 + (220 - selectHeight), 0);

        //恢复原来的字体
        g.setFont(old);
    }


    /**
     * 绘制关卡名字
     *
     * @param g
     */
    private void drawLevelTitle(Graphics g) {
        // A zero countdown starts a 40-frame title, about 2 seconds at 50 ms a frame.
        if (countdown == 0) {
            countdown = 40;
        }
        countdown--;
        g.setClip(0, 0, 176, 220);
        g.setColor(0x000000);
        g.fillRect(0, 0, 176, 220);
        g.setColor(0xFFFFFF);
        g.setFont(font);
        // levelNumbers gives the title number for each level, so level 7 reads as the sixth title;
        // level 6 maps to -1 and draws no text.
        if (levelNumbers[level - 1] != -1) {
            g.drawString("第" + levelNumbers[level - 1] + "关", 88, 110, Graphics.HCENTER | Graphics.TOP);
        } else if (countdown != 0) {
            // Level 6 gets a blank screen: countdown 39 becomes 1 here, reaches 0 on the next
            // frame, and the level starts after two frames.
            countdown = 1;
        }
        // At zero the level starts; the next call would begin a new 40-frame countdown.
        if (countdown == 0) {
            changeScreen(levelPlay, state, 0);
            // Level 5 starts music track 2 when play begins; other levels start no music here.
            if (level == 5) {
                playSoundWithVolume(2, volume, true);
            }
            levelStartPending = true;
        }
    }


    /**
     * 开机logo
     *
     * @param g
     */
    private void drawStartupLogo(Graphics g) {
        // Logos are loaded in loadStateImages. Frames painted before both are in draw nothing.
        if (bootLogoImages == null || bootLogoImages[1] == null) {
            return;
        }

        // Frames 0 to 19 show the first logo on white, frames 20 to 39 the second, and at 40 the
        // music prompt opens on black.
        if (bootTimer < 20) {
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, 176, 220);
            g.drawImage(bootLogoImages[0], 88, 110, Graphics.HCENTER | Graphics.VCENTER);
        }

        if (bootTimer >= 20 && bootTimer < 40) {
            g.setClip(0, 0, 176, 220);
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, 176, 220);
            g.drawImage(bootLogoImages[1], 88, 110, Graphics.HCENTER | Graphics.VCENTER);
        }

        // The timer stops here, so the prompt keeps opening each frame until handleMusicPrompt
        // restarts it.
        if (bootTimer == 40) {
            //关闭界面计时器
            timerEnabled = false;
            drawDialog(g, new String[]{"是否开启音乐", "是", "否"}, 0);
        }
    }

    /**
     * Releasing any key clears pendingKey, so held direction keys act only until release.
     */
    public final void keyReleased(int keyCode) {
        super.keyReleased(keyCode);
        pendingKey = 0;
    }

    /**
     * 关闭音乐
     */
    public static void silenceMusic() {
        stopMusic();
    }

    /**
     * 画面隐藏时停止更新并暂停音乐
     */
    public final void hideNotify() {
        // The frame loop skips its body while running is false, so the game and music pause
        // together.
        running = false;
        pauseMusic();
    }

    /**
     * 画面显示时恢复更新和音乐
     */
    public final void showNotify() {
        // Music resumes only in states that play it; loading, showLevel and exitApp have it
        // stopped or are ending.
        running = true;
        switch (state) {
            case triggerEvent:
            case levelPlay:
            case gameStart:
            case storyScreen:
            case boot:
                resumeMusic();
                break;
        }
    }

    /**
     * 一位小数的定点数乘以整数
     * 数组[0]为整数部分,[1]为小数部分(0-9)
     *
     * @param fixedPoint
     * @param mul
     * @return
     */
    public static int[] multiplyDecimal(int[] fixedPoint, int mul) {
        // Values are one-decimal fixed point as {whole, tenths}: {2, 5} times 3 is 25*3 = 75,
        // giving {7, 5}.
        int result = (fixedPoint[0] * 10 + fixedPoint[1]) * mul;
        return new int[]{result / 10, result % 10};
    }


    /**
     * 一位小数的定点数相加
     */
    public static int[] addDecimal(int[] lhs, int[] rhs) {
        int wholePart;
        int carry = 0;
        int tenths;

        // When both whole parts are non-negative, tenths add with a carry: {1, 7} + {2, 5} has 12
        // tenths, so the result is {4, 2}.
        if (lhs[0] >= 0 && rhs[0] >= 0) {
            if (lhs[1] + rhs[1] > 9) {
                carry = 1;
            }
            wholePart = 0 + lhs[0] + rhs[0] + carry;
            tenths = (lhs[1] + rhs[1]) % 10;
        } else {
            // Otherwise the tenths are subtracted, borrowing ten when negative: {-1, 3} + {2, 5}
            // gives tenths 10 + 3 - 5 = 8 with carry 1.
            if (lhs[1] - rhs[1] < 0) {
                carry = 1;
                tenths = 10 + lhs[1] - rhs[1];
            } else {
                tenths = 0 - (lhs[1] - rhs[1]);
            }

            // The borrow is added to a negative whole sum and subtracted from a non-negative one;
            // in the example above, 1 - 1 = 0, giving {0, 8}.
            if (lhs[0] + rhs[0] < 0) {
                wholePart = 0 + (lhs[0] + rhs[0]) + carry;
            } else {
                wholePart = 0 + (lhs[0] + rhs[0]) - carry;
            }

        }

        return new int[]{wholePart, tenths};
    }

    /**
     * 立即重绘画面
     */
    public static void refreshScreen() {
        // repaint only queues a paint; serviceRepaints blocks until it is done, which lets the
        // loading code show progress from the game thread.
        GameMidlet.screen.repaint();
        //立即处理积累的重绘请求
        GameMidlet.screen.serviceRepaints();
    }

    /**
     * 以当前音量播放音乐
     *
     * @param loop 是否循环播放
     */
    public static void playSound(int sound, boolean loop) {
        playSoundWithVolume(sound, volume, loop);
    }

    /**
     * 播放音乐
     *
     * @param volume 声音大小
     * @param loop   是否循环播放
     */
    public static void playSoundWithVolume(int sound, int volume, boolean loop) {
        // Muted or not yet created, it does nothing and leaves musicPlaying unchanged.
        if (soundManager != null && soundOn) {
            musicPlaying = true;
            soundManager.playTrack(sound, volume, loop);
        }
    }

    /**
     * 音乐播放标志
     */
    public static boolean musicPlaying;

    private static void resumeMusic() {
        // Skipped when already playing, so each showNotify resumes at most once.
        if (soundManager != null && soundOn && !musicPlaying) {
            musicPlaying = true;
            soundManager.resume();
        }
    }

    private static void pauseMusic() {
        if (soundManager != null && soundOn) {
            // The flag is cleared only when stop reports success, so a failed stop still counts as
            // playing.
            if (soundManager.stop()) {
                musicPlaying = false;
            }
        }
    }

    public static void stopMusic() {
        if (soundManager != null && soundOn) {
            // Releases the player rather than pausing it; resumeMusic afterwards is left to what
            // MidiPlayer.resume does with no player.
            soundManager.releasePlayer();
            musicPlaying = false;
        }
    }

    private InputStream openResource(String resourcePath) {
        // Returns null when the resource does not exist, as Class.getResourceAsStream does.
        return this.getClass().getResourceAsStream(resourcePath);
    }


    private static String readString(DataInputStream stream) {
        try {
            // readUTF reads a two-byte length then modified UTF-8; on error the string is null.
            return stream.readUTF();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    private static void readBytes(InputStream is, byte[] b, int offset, int length) {
        try {
            // readFully waits for all bytes; at end of stream it throws EOFException, which is
            // printed and leaves the rest of b unchanged.
            new DataInputStream(is).readFully(b, offset, length);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static byte readByte(InputStream is) {
        int byteValue = 0;
        try {
            // read returns -1 at end of stream, which becomes the byte -1; values 128 to 255 also
            // come back negative.
            byteValue = is.read();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return (byte) byteValue;
    }

    /**
     * 按宽度把文本分行
     *
     * @param src
     * @param font
     * @param width
     * @param breakChars 允许断行的字符
     * @return
     */
    public static Vector wrapText(String src, Font font, int width, String breakChars) {
        // Splits src into lines no wider than width, breaking at newlines, else at the widest
        // prefix that fits, moved back to a character from breakChars when there is one.
        Vector tokens = new Vector();
        int index = 1;
        int next = 1;
        int incr = 1;
        String text = "";
        // Each pass removes one line from the front of src, so the loop ends when nothing is left.
        while (!src.equals("")) {
            //判断是否有换行符
            next = src.indexOf("\n");

            // A newline at position 0 is neither > 0 nor -1, so an empty line is added and the
            // newline skipped, which is how blank lines come out.
            if (next > 0) {
                //截取文本
                text = src.substring(0, next);
                //超过宽度时不按换行符断行
                if (font.stringWidth(text) >= width) {
                    // A text segment before the newline that is too wide is broken by width
                    // instead.
                    next = -1;
                }
            }
            //没有换行符,或者宽度不够时按宽度断行
            if (next == -1) {
                // When the remainder has fewer characters than the previous line, it is taken
                // whole without measuring.
                if (index > src.length()) {
                    next = src.length();
                } else {
                    //从上一行的长度开始,逐个增减字符直到刚好不超过宽度
                    next = index;
                    // The search starts from the previous line's length, stepping down if that
                    // prefix is too wide and up if it fits.
                    incr = ((font.stringWidth(src.substring(0, next)) > width) ? -1 : 1);
                    if (next < src.length())
                        while (true) {
                            // Stops at the first position where the prefix fits and one more
                            // character would not.
                            if (!(font.stringWidth(src.substring(0, next)) > width ||
                                    font.stringWidth(src.substring(0, next + 1)) <= width)) {
                                break;
                            }
                            // Reaching the end of src also stops the search, so the last line may
                            // be shorter.
                            if ((next = incr + next) == src.length()) {
                                break;
                            }
                        }
                    //向前查找断行字符
                    if (!breakChars.equals("")) {
                        // The width position is kept so it can be restored when no break character
                        // is found.
                        int saveIndex = next;
                        if (next < src.length()) {
                            while (true) {
                                // Walks back one character at a time; finding none before the
                                // start restores the width position.
                                String ch = src.substring(next - 1, next);
                                if (breakChars.indexOf(ch) == -1) {
                                    //找不到断行字符时保持原来的位置
                                    next--;
                                    if (next == 0) {
                                        next = saveIndex;
                                        break;
                                    }
                                } else {
                                    break;
                                }
                            }
                        }
                    }

                }
            }

            // The line length seeds the next search, so lines of similar length need few
            // measurements.
            index = next;

            // Line breaks are not part of the lines; a newline left at the front is dropped just
            // below.
            tokens.addElement(src.substring(0, next));
            if (next == src.length()) {
                src = "";
            } else {
                src = src.substring(next);
                //跳过行首的换行符
                if (src.substring(0, 1).equals("\n")) {
                    // Only one newline is dropped, so a second one becomes an empty line on the
                    // next pass.
                    src = src.substring(1);
                }
            }
        }

        return tokens;
    }

    /**
     * 读取地图文件生成关卡
     *
     * @param mapFileName map .bin 文件路径
     * @return
     */
    private BattleScreen loadStage(String mapFileName, int levelNumber) {
        //创建游戏关卡
        BattleScreen stage = new BattleScreen(levelNumber);

        // Repaints between slow steps so the loading screen stays current while the map is read.
        refreshScreen();

        // The map is a byte stream: a 6-byte header, then one tile byte per cell for each layer.
        InputStream is = openResource(mapFileName);

        refreshScreen();
        refreshScreen();

        //文件头:地图尺寸等6个字节
        byte[] mapHeader = new byte[6];
        // Header bytes are signed, so sizes above 127 would come out negative.
        readBytes(is, mapHeader, 0, mapHeader.length);
        // Header order: map width, map height, tile width, tile height, layer height, layer count.
        stage.mapWidth = mapHeader[0];
        stage.mapHeight = mapHeader[1];
        stage.tileWidth = mapHeader[2];
        stage.tileHeight = mapHeader[3];
        stage.layerHeight = mapHeader[4];
        stage.layerCount = mapHeader[5];
        // Both arrays are [layer][x][y], sized from the header before any tile is read.
        stage.tileIds = new int[stage.layerCount][stage.mapWidth][stage.mapHeight];
        stage.fogMap = new boolean[stage.layerCount][stage.mapWidth][stage.mapHeight];

        //最后一行和最后一列做标记
        for (int count = 0; count < stage.layerCount; count++) {
            for (int w = 0; w < stage.mapWidth; w++) {
                for (int h = 0; h < stage.mapHeight; h++) {
                    // On a 10x8 map, cells with x 9 or y 7 in every layer start as true and all
                    // others as false.
                    stage.fogMap[count][w][h] = (w == stage.mapWidth - 1 || h == stage.mapHeight - 1);
                }
            }
        }

        // Tiles are stored layer by layer, x outer and y inner, and must be read in that order.
        for (int count = 0; count < stage.layerCount; count++) {
            refreshScreen();

            // A repaint per layer keeps the loading screen updated on large maps.
            for (int w = 0; w < stage.mapWidth; w++) {
                for (int h = 0; h < stage.mapHeight; h++) {
                    //读取一个tile编号
                    byte tileId = readByte(is);

                    // Tile 0 means no tile and loads no image. Any other number loads
                    // "/<number>.png" once and shares it in tileImages.
                    stage.tileIds[count][w][h] = tileId;

                    //tile图片没有缓存时加载
                    if (tileId != 0 && stage.tileImages.get(String.valueOf(tileId)) == null) {
                        refreshScreen();
                        // Tile images are keyed by the tile number as text, so each number's image
                        // loads once per stage.
                        stage.tileImages.put(String.valueOf(tileId), loadImage("/" + tileId + ".png"));
                    }
                }
            }
        }

        refreshScreen();

        try {
            // The map stream is closed before the stage data file is opened.
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        //读取关卡数据
        loadStageData(stage, "/stage" + levelNumber + ".bin");

        // The returned stage has its map, tile images and stage tables filled in; buildStage
        // completes it.
        return stage;
    }

    /**
     * 绘制描边字符串
     *
     * @param g
     * @param info     消息内容
     * @param textRed  文字颜色
     * @param strokeRed 描边颜色
     * @param anchorX 文字的x坐标
     * @param anchorY 文字的y坐标
     * @param anchor   文字的锚点
     */
    public static void drawOutlinedString(Graphics g, String info, int textRed, int textGreen, int textBlue, int strokeRed, int strokeGreen, int strokeBlue, int anchorX, int anchorY, int anchor) {
        // Draws the outline as four one-pixel offset copies, then the text on top, and restores
        // the caller's colour.
        int previousColor = g.getColor();
        //设定文字描边颜色
        g.setColor(strokeRed, strokeGreen, strokeBlue);
        //在文字左右上下绘制描边
        g.drawString(info, anchorX + 1, anchorY, anchor);
        // Left, up and down copies complete the outline around the right copy above.
        g.drawString(info, anchorX - 1, anchorY, anchor);
        g.drawString(info, anchorX, anchorY - 1, anchor);
        g.drawString(info, anchorX, anchorY + 1, anchor);
        //设定文字的颜色
        g.setColor(textRed, textGreen, textBlue);
        //绘制文字
        g.drawString(info, anchorX, anchorY, anchor);
        //恢复原来字符颜色
        g.setColor(previousColor);
    }

    /**
     * 绘制数字
     *
     * @param g
     * @param value 数字(0-999)
     * @param digitRow 数字图片中的行
     * @param numberX  数字显示的x坐标
     * @param top   数字显示的y坐标
     * @param style 对齐方式:1右对齐,2居中
     */
    public static void drawNumber(Graphics g, int value, int digitRow, int numberX, int top, int style) {
        // Draws value from 0 to 999 as 5x7 digit cells; numbers outside that range draw nothing.
        int[] digitValues = new int[3];
        int length = 1;
        //超出范围不显示
        if (value > 999 || value < 0) {
            // Values are sorted into 1, 2 or 3 digits below; each digit gets its own 5-pixel clip.
            return;
        }

        // Digits are 5x7 cells in digitSheet. The column is the digit and the row is digitRow.
        digitValues[0] = value / 100;
        digitValues[1] = value / 10;
        digitValues[2] = value;
        // Values from 10 to 99 take two digits. For 42, digitValues[1] is 4 and digitValues[2] is
        // 2.
        if (digitValues[0] == 0 && digitValues[1] != 0) {
            // 42 gives digits 4 and 2.
            length = 2;
            digitValues[1] = value / 10;
            digitValues[2] = value % 10;
        }
        // 305 gives 3, (305/10)%10 = 0 and 5, and 100 gives 1, 0, 0.
        if (digitValues[0] != 0) {
            length = 3;
            digitValues[0] = value / 100;
            digitValues[1] = ((value / 10) % 10);
            digitValues[2] = value % 10;
        }
        int x = numberX;
        switch (style) {
            //右对齐
            case 1:
                // Right alignment moves x left by the full width, 15 pixels for three digits.
                x -= length * 5;
                break;
            //居中
            case 2:
                // Centring uses integer halving: three digits move 15/2 = 7 pixels left.
                x -= length * 5 / 2;
                break;
        }

        switch (length) {
            case 1: {
                g.setClip(x, top, 5, 7);
                // digitSheet is moved left by digit*5 and up by digitRow*7 so the wanted cell
                // lands in the clip.
                g.drawImage(digitSheet, x - digitValues[2] * 5, top - digitRow * 7, 0);
            }
            break;
            case 2: {
                g.setClip(x, top, 5, 7);
                g.drawImage(digitSheet, x - digitValues[1] * 5, top - digitRow * 7, 0);

                g.setClip(x + 5, top, 5, 7);
                g.drawImage(digitSheet, x - digitValues[2] * 5 + 5, top - digitRow * 7, 0);
            }
            break;
            case 3: {
                g.setClip(x, top, 5, 7);
                g.drawImage(digitSheet, x - digitValues[0] * 5, top - digitRow * 7, 0);

                g.setClip(x + 5, top, 5, 7);
                g.drawImage(digitSheet, x - digitValues[1] * 5 + 5, top - digitRow * 7, 0);

                g.setClip(x + 10, top, 5, 7);
                g.drawImage(digitSheet, x - digitValues[2] * 5 + 10, top - digitRow * 7, 0);
            }
            break;
        }
    }

    /**
     * 过关操作准备
     */
    private void startLevel(int levelNumber) {
        // The flag is cleared for the load; drawLevelTitle sets it again when play begins.
        levelStartPending = false;
        // The map and data must be loaded first, since buildStage works on the stage they create.
        loadLevelData(levelNumber);
        buildStage();
    }

    /**
     * 读取关卡地图和数据
     */
    private static void loadLevelData(int levelNumber) {
        //重置游戏加载进度
        loadProgress = 0;
        // The old stage is released before the new map is read, so both are not held at once.
        stage = null;
        //生成一个地图
        stage = GameMidlet.screen.loadStage("map" + levelNumber + ".bin", levelNumber);

        // Each progress step is followed by a repaint so the bar moves during the load.
        loadProgress = 20;
        refreshScreen();
        //垃圾清理
        System.gc();

        // The magic animation is loaded once and kept across levels.
        if (BattleScreen.magicSprite == null) {
            BattleScreen.magicSprite = new Player2(new SpriteData(false, "magic.bin"));
        }
        // Reset for each level: active but hidden.
        BattleScreen.magicSprite.active = true;
        BattleScreen.magicSprite.visible = false;

        loadProgress = 30;
        refreshScreen();
        //垃圾清理
        System.gc();
    }

    /**
     * 初始化关卡地图的各项数据
     */
    private static void buildStage() {
        //地图数据大小
        stage.heightMap = new int[stage.mapWidth][stage.mapHeight];
        // heightMap is allocated before the stage steps that follow.
        stage.loadAnimatedTiles();
        stage.updateHeightOffsets();
        stage.computeScreenPositions();

        // Progress goes 40, 50, 60, 70, 100, with a repaint at each step.
        loadProgress = 40;
        refreshScreen();
        //垃圾清理
        System.gc();

        // No work runs between 40 and 50; the bar simply jumps one step.
        loadProgress = 50;
        refreshScreen();
        //垃圾清理
        System.gc();

        stage.updateTileEdges();

        loadProgress = 60;
        refreshScreen();
        //垃圾清理
        System.gc();

        stage.renderSceneBuffers();

        loadProgress = 70;
        refreshScreen();

        stage.refreshImageCache();

        // Full bar; the caller then centres the view and shows the level title.
        loadProgress = 100;
        refreshScreen();
    }

    /**
     * 读取关卡数据文件
     *
     * @param stage
     * @param stageFileName
     */
    private void loadStageData(BattleScreen stage, String stageFileName) {
        // The file has four parts in order: value tables, trigger tables, object tables and
        // scripts.
        refreshScreen();
        InputStream is = openResource(stageFileName);
        // dataStream reads from the same stream as the raw reads below; DataInputStream keeps no
        // buffer of its own, so mixed reads stay in file order.
        DataInputStream dataStream = new DataInputStream(is);

        refreshScreen();
        //基础数据表的数量
        int tableCount = readByte(is);
        // Every table's type is recorded, but only types 0 and 1 add to entries, so another type
        // shifts the entries index of later tables.
        stage.valueTableTypes = new int[tableCount];
        for (int count = 0; count < tableCount; count++) {
            //读取数据表的类型
            byte tableType = readByte(is);
            // Each value table is a type byte, a count byte, then its contents.
            stage.valueTableTypes[count] = tableType;
            //类型 1 为字符串表
            if (tableType == 1) {
                // Strings are stored as readUTF records, one per count.
                String[] texts = new String[readByte(is)];
                for (int c = 0; c < texts.length; c++) {
                    texts[c] = readString(dataStream);
                }

                stage.entries.addElement(texts);
            }
            //类型 0 为整数表
            if (tableType == 0) {
                // Integer tables hold one signed byte per value, so values lie in -128 to 127.
                int[] values = new int[readByte(is)];
                byte[] valueBytes = new byte[values.length];
                // All bytes of an integer table are read in one call.
                readBytes(is, valueBytes, 0, valueBytes.length);
                for (int c = 0; c < valueBytes.length; c++) {
                    values[c] = valueBytes[c];
                }

                stage.entries.addElement(values);
            }
        }

        //动作脚本分组表
        byte sectionSize = readByte(is);
        // Each table: a field count n, n header bytes, a record count r, then r*n record bytes.
        for (int c = 0; c < sectionSize; c++) {
            //每条记录的字段数
            int[] headerFields = new int[readByte(is)];
            for (int j = 0; j < headerFields.length; j++) {
                // Header bytes are read one at a time here, and in one call in the object section.
                headerFields[j] = readByte(is);
            }

            //[0]为字段数,其后为表头,再后为各条记录
            int[] tableData = new int[headerFields.length * (readByte(is) + 1) + 1];
            // With n = 3 and r = 2, tableData has 3*(2+1)+1 = 10 ints: [3, h1, h2, h3, six record
            // values]. With r = 0 only the count and the header are kept.
            tableData[0] = headerFields.length;
            // The header follows the count at indices 1 to n.
            for (int j = 0; j < headerFields.length; j++) {
                tableData[j + 1] = headerFields[j];
            }
            // The first pass uses count 1 to step past index 0, then count becomes n: with n = 3,
            // records go to 4..6 and 7..9, and j ends at 7 with 10 < 10 false.
            for (int count = 1, j = headerFields.length; j + count < tableData.length; count = headerFields.length) {
                for (int k = 0; k < headerFields.length; k++) {
                    tableData[j + count + k] = readByte(is);
                }
                j += count;
            }

            // Trigger tables are kept whole, in file order.
            stage.triggerTables.addElement(tableData);
        }

        //对象数据表,表的序号决定对象的类型
        sectionSize = readByte(is);
        // Same layout as the trigger tables; the table's position c decides how its records are
        // parsed.
        for (int c = 0; c < sectionSize; c++) {
            //每条记录的字段数
            int[] headerFields = new int[readByte(is)];
            byte[] headerBytes = new byte[headerFields.length];
            // Header bytes are signed.
            readBytes(is, headerBytes, 0, headerBytes.length);
            for (int j = 0; j < headerFields.length; j++) {
                headerFields[j] = headerBytes[j];
            }
            // The size rule is n*(r+1)+1, as above.
            int[] tableData = new int[headerFields.length * (readByte(is) + 1) + 1];
            tableData[0] = headerFields.length;
            for (int j = 0; j < headerFields.length; j++) {
                tableData[j + 1] = headerFields[j];
            }
            // After j += count, j is the start of the record just read: n + 1 for the first.
            for (int count = 1, j = headerFields.length; j + count < tableData.length; count = headerFields.length) {
                //读取一条记录
                byte[] recordBytes = new byte[headerFields.length];
                readBytes(is, recordBytes, 0, recordBytes.length);

                for (int k = 0; k < headerFields.length; k++) {
                    tableData[j + count + k] = recordBytes[k];
                }
                j += count;

                //j 为当前记录的起始位置,按表的类型解析此记录
                switch (c) {
                    // Each case reads the record's fields from tableData at j onward and mostly
                    // turns them into values through entries tables.
                    case 0:
                        refreshScreen();
                        //主角
                        int[] heroSpawn = new int[7];
                        // Slot 0 is the record's first field kept raw; slots 2, 3 and 5 are looked
                        // up in value tables 2, 3 and 4, and 4 and 6 start at 0.
                        heroSpawn[0] = tableData[j];
                        //主角id
                        heroSpawn[1] = tableData[j + 1];
                        if (BattleScreen.heroDataByKey.containsKey(String.valueOf(heroSpawn[1]))) {
                            BattleScreen.heroDataByKey.get(String.valueOf(heroSpawn[1]));
                        }
                        //缓存没有时加载动画数据
                        if (!stage.animCache.containsKey(String.valueOf(heroSpawn[1]))) {
                            // Animation data is loaded once per id and shared by every spawn of
                            // that id.
                            stage.animCache.put(String.valueOf(heroSpawn[1]), new SpriteData(true, "hero" + heroSpawn[1] + ".bin"));
                        }

                        // The record's fields are indices into the entries tables, so the file
                        // must list the value tables in the order these cases expect.
                        heroSpawn[2] = ((int[]) stage.entries.elementAt(2))[tableData[j + 2]];
                        heroSpawn[3] = ((int[]) stage.entries.elementAt(3))[tableData[j + 3]];
                        heroSpawn[4] = 0;
                        heroSpawn[5] = ((int[]) stage.entries.elementAt(4))[tableData[j + 4]];
                        heroSpawn[6] = 0;
                        stage.heroSpawns.addElement(heroSpawn);
                        break;
                    case 1:
                        refreshScreen();
                        //敌人
                        int[] enemySpawn = new int[10];
                        enemySpawn[0] = tableData[j];
                        //敌人id
                        enemySpawn[1] = tableData[j + 1];
                        // Slot 7 comes from table 5; the animation then loads under the same
                        // per-id rule as heroes.
                        enemySpawn[7] = ((int[]) stage.entries.elementAt(5))[tableData[j + 5]];
                        //缓存没有时加载动画数据
                        if (!stage.animCache.containsKey(String.valueOf(enemySpawn[1]))) {
                            stage.animCache.put(String.valueOf(enemySpawn[1]), new SpriteData(true, "hero" + enemySpawn[1] + ".bin"));
                        }
                        enemySpawn[2] = ((int[]) stage.entries.elementAt(2))[tableData[j + 2]];
                        enemySpawn[3] = ((int[]) stage.entries.elementAt(3))[tableData[j + 3]];
                        int spawnPose = ((int[]) stage.entries.elementAt(6))[tableData[j + 6]];
                        // A table-6 value of 10 gives 32 in slot 4; any other value gives 0.
                        enemySpawn[4] = (spawnPose == 10 ? 32 : 0);
                        enemySpawn[5] = ((int[]) stage.entries.elementAt(4))[tableData[j + 4]];
                        enemySpawn[6] = 0;
                        enemySpawn[8] = 0;
                        // Slots 6 and 8 start at 0 and slot 9 at 1.
                        enemySpawn[9] = 1;

                        stage.enemySpawns.addElement(enemySpawn);
                        break;
                    case 2:
                        //对话
                        String[] speech = new String[2];
                        // The speaker comes from integer table 1, stored as text.
                        speech[0] = String.valueOf(((int[]) stage.entries.elementAt(1))[tableData[j]]);
                        // The text comes from entries 9, which must be a string table.
                        speech[1] = ((String[]) stage.entries.elementAt(9))[tableData[j + 1]];
                        stage.speeches.addElement(speech);
                        break;
                    case 3:
                        int[] cameraJump = new int[2];
                        cameraJump[0] = ((int[]) stage.entries.elementAt(2))[tableData[j]];
                        cameraJump[1] = ((int[]) stage.entries.elementAt(3))[tableData[j + 1]];
                        stage.cameraJumps.addElement(cameraJump);
                        break;
                    case 4:
                        int[] cameraPan = new int[4];
                        cameraPan[0] = ((int[]) stage.entries.elementAt(2))[tableData[j]];
                        cameraPan[1] = ((int[]) stage.entries.elementAt(3))[tableData[j + 1]];
                        // Each pan gets fixed values 8 and 4 after the two looked-up values.
                        cameraPan[2] = 8;
                        cameraPan[3] = 4;
                        stage.cameraPans.addElement(cameraPan);
                        break;
                    case 5:
                        int[] unitAnimation = new int[4];
                        unitAnimation[0] = tableData[j];
                        // The table-6 value is scaled by 4: a value of 2 stores 8.
                        unitAnimation[1] = ((int[]) stage.entries.elementAt(6))[tableData[j + 1]] * 4;
                        unitAnimation[2] = ((int[]) stage.entries.elementAt(4))[tableData[j + 2]];
                        unitAnimation[3] = ((int[]) stage.entries.elementAt(7))[tableData[j + 3]];

                        stage.unitAnimations.addElement(unitAnimation);
                        break;
                    case 6:
                        int[] modeChange = new int[1];
                        // Reads entries 10.
                        modeChange[0] = ((int[]) stage.entries.elementAt(10))[tableData[j]];
                        stage.screenModes.addElement(modeChange);
                        break;
                    case 9:
                        int[] unitRemoval = new int[1];
                        unitRemoval[0] = ((int[]) stage.entries.elementAt(1))[tableData[j]];
                        stage.unitRemovals.addElement(unitRemoval);
                        break;
                    case 10:
                        int[] unitWalk = new int[3];
                        unitWalk[0] = ((int[]) stage.entries.elementAt(1))[tableData[j]];
                        unitWalk[1] = ((int[]) stage.entries.elementAt(2))[tableData[j + 1]];
                        unitWalk[2] = ((int[]) stage.entries.elementAt(3))[tableData[j + 2]];
                        stage.unitWalks.addElement(unitWalk);
                        break;

                    case 11:
                        int[] triggerSetting = new int[3];
                        // Three values looked up in tables 11, 12 and 13.
                        triggerSetting[0] = ((int[]) stage.entries.elementAt(11))[tableData[j]];
                        triggerSetting[1] = ((int[]) stage.entries.elementAt(12))[tableData[j + 1]];
                        triggerSetting[2] = ((int[]) stage.entries.elementAt(13))[tableData[j + 2]];
                        stage.triggerSettings.addElement(triggerSetting);
                        break;
                    // Tables 7, 8 and any index above 11 are not parsed record by record. The
                    // continue only moves on to the next record, so the whole table is still added
                    // to objectTables.
                    default:
                        continue;
                }
            }
            // Every object table is kept whole as well as parsed.
            stage.objectTables.addElement(tableData);
        }

        //脚本数据
        sectionSize = readByte(is);
        // Each entry is a slot byte, an index byte, a count byte, then count pairs of bytes. For
        // example, slot 3, index 5, count 2 stores key "3/5" and adds a 4-value array to scripts.
        for (int count = 0; count < sectionSize; count++) {
            // Script entries are read in file order; count becomes both the entry number and its
            // scripts index.
            int[] scriptId = new int[2];
            scriptId[0] = readByte(is);
            scriptId[1] = readByte(is);
            // The stored int is the entry's position in scripts, so the two collections must be
            // filled in the same order.
            stage.indexByKey.put(scriptId[0] + "/" + scriptId[1], new int[]{count});
            // The count byte c gives 2c bytes of pairs, so c = 2 means 4 bytes.
            int[] buffer = new int[2 + (readByte(is)) * 2];
            System.arraycopy(scriptId, 0, buffer, 0, 2);
            byte[] bytes = new byte[buffer.length - 2];
            // Pair bytes are signed, like all other values in this file.
            readBytes(is, bytes, 0, bytes.length);
            for (int j = 2; j < buffer.length; j++) {
                buffer[j] = bytes[j - 2];
            }
            // Only the pair bytes go into scripts. The slot and index live only in the indexByKey
            // key.
            int[] scriptCommands = new int[buffer.length - 2];
            System.arraycopy(buffer, 2, scriptCommands, 0, scriptCommands.length);
            stage.scripts.addElement(scriptCommands);
        }
        try {
            // The stream is closed once all four parts have been read.
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 在裁剪区域内由起始颜色向结束颜色绘制纵向渐变
     *
     * @param start   起始颜色 0xRRGGBB
     * @param end     结束颜色 0xRRGGBB
     * @param bandCount 渐变的分段数
     */
    private static void fillGradient(Graphics g, int start, int end, int bandCount) {
        // Fills the clip with bandCount horizontal bands from start to end colour; zero bands
        // draws nothing.
        if (bandCount == 0) {
            return;
        }
        // Uses the clip size, so the gradient covers whatever area the caller clipped to.
        int h = g.getClipHeight();
        int w = g.getClipWidth();
        //每段的高度
        int step = h / bandCount;
        // The clip height must be at least bandCount, or step is 0 and the remainder test divides
        // by zero; a remainder adds one more band, drawn partly outside the clip.
        boolean hasRemainder = (h % step != 0);
        if (hasRemainder) {
            ++bandCount;
        }
        for (int j = 0; j < bandCount; j++) {
            // Each channel is start*(n-j)/n + end*j/n, so band 0 is exactly start and the last
            // band stops one step before end.
            int red = ((start & 0xFF0000) >> 16) * (bandCount - j) / bandCount + ((end & 0xFF0000) >> 16) * j / bandCount;
            int green = ((start & 0x00FF00) >> 8) * (bandCount - j) / bandCount + ((end & 0x00FF00) >> 8) * j / bandCount;
            int blue = ((start & 0x0000FF)) * (bandCount - j) / bandCount + ((end & 0x0000FF)) * j / bandCount;
            g.setColor(blue | (green << 8) | (red << 16));
            // Bands are step pixels tall from the top; with 16 bands on a 48-pixel bar each is 3
            // pixels.
            g.fillRect(0, j * step, w, step);
        }
    }
}
