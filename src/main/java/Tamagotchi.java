/*
 * Runs a virtual-pet MIDlet as a screen state machine with a background loader, animation caches
 * and record-store persistence. Navigation methods such as showMainMenu or showStatus either show
 * a cached screen again or call startLoading. startLoading records the wanted stage, shows the
 * wait canvas and starts a thread whose run method builds that stage's screen after dropping
 * references to other screens and calling System.gc. commandAction routes every soft key and list
 * choice into those navigation methods or into the GameListener pet state, which is loaded from
 * and saved to the "tamagotchi" record store. setPetState and performAction swap the state and
 * action animations, disposing painters and replacing timers, while the sound preference lives in
 * its own one-byte record.
 */
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Main MIDlet of the virtual pet application.
 */
public class Tamagotchi extends MIDlet implements CommandListener, Runnable {

    /**
     * Frame paths for the happy state. The count is taken from the array length, so adding or
     * removing a path keeps hapFrameCount in step without a second edit.
     */
    public static String hapFrames[] = {"/hap/0.png","/hap/1.png","/hap/2.png","/hap/3.png"};
    public static int hapFrameCount = hapFrames.length;
    public static int hapStartDelay = 1200;
    public static int hapPeriod = 500;

    /**
     * The sad sequence reuses two images as frame 0, frame 1, frame 1, frame 0. Repeated paths
     * still count as separate entries, so sadFrameCount is 4.
     */
    public static String sadFrames[] = {"/sad/0.png","/sad/1.png","/sad/1.png","/sad/0.png"};
    public static int sadFrameCount = sadFrames.length;
    public static int sadStartDelay = 2000;
    public static int sadPeriod = 250;

    /**
     * The hungry frames run 0 up to 3 and back down to 0, seven entries in all, so the motion
     * reverses without a separate reverse pass.
     */
    public static String huFrames[] = {"/hu/0.png","/hu/1.png","/hu/2.png","/hu/3.png","/hu/2.png","/hu/1.png","/hu/0.png"};
    public static int huFrameCount = huFrames.length;
    public static int huStartDelay = 1200;
    public static int huPeriod = 350;
    
    /**
     * Sick has only two frames, and its start delay and period are the same value, 1500.
     */
    public static String sickFrames[] = {"/si/0.png","/si/1.png"};
    public static int sickFrameCount = sickFrames.length;
    public static int sickStartDelay = 1500;
    public static int sickPeriod = 1500;
        
    /**
     * Play alternates two images three times, six entries in all. Unlike the other sets, it has an
     * offset field instead of a period field.
     */
    public static String playFrames[] = {"/a/play/0.png","/a/play/1.png","/a/play/0.png","/a/play/1.png","/a/play/0.png","/a/play/1.png"};
    public static int playFrameCount = playFrames.length;
    public static int playStartDelay = 400;
    public static int playOffset = 0;
    
    /**
     * The medicine sequence runs frames 0 to 3 twice, giving eight entries.
     */
    public static String medFrames[] = {"/a/med/0.png","/a/med/1.png","/a/med/2.png","/a/med/3.png","/a/med/0.png","/a/med/1.png","/a/med/2.png","/a/med/3.png"};
    public static int medFrameCount = medFrames.length;
    public static int medStartDelay = 400;
    public static int medPeriod = 500;

    /**
     * Feed goes 0, 1, 2, 2, 1, 0, so frame 2 is held for two steps at the turning point.
     */
    public static String feedFrames[] = {"/a/feed/0.png","/a/feed/1.png","/a/feed/2.png","/a/feed/2.png","/a/feed/1.png","/a/feed/0.png"};
    public static int feedFrameCount = feedFrames.length;
    public static int feedStartDelay = 500;
    public static int feedPeriod = 1000;

    /**
     * Wash cycles frames 0 to 2 twice, giving six entries.
     */
    public static String washFrames[] = {"/a/wash/0.png","/a/wash/1.png","/a/wash/2.png","/a/wash/0.png","/a/wash/1.png","/a/wash/2.png"};
    public static int washFrameCount = washFrames.length;
    public static int washStartDelay = 900;
    public static int washPeriod = 700;

    /**
     * The left state shows a single image, so leftFrameCount is 1.
     */
    public static String leftFrames[] = {"/left/0.png"};
    public static int leftFrameCount = leftFrames.length;
    public static int leftStartDelay = 3000;
    public static int leftPeriod = 250;

    /**
     * 2 * 60 * 1000 = 120000 ms. The init stage uses it as the repeat period with which petTimer
     * runs the pet state, and also passes it to petState.initialDelay to get the first delay.
     */
    public static int statusSaveInterval = 2 * 60 * 1000;

    /**
     * Delay given to every DelayedTask that playAnimationSound creates.
     */
    public static int taskDelay = 3000;

    /**
     * These labels are shared by the action list entries and caringText. They must stay declared
     * above caringText, because static fields are initialised in textual order and a label
     * declared later would still be null when the text is concatenated. Changing a label at
     * runtime does not rewrite the text that was already built.
     */
    public static String trainRobberyLabel = "Train Robbery";
    public static String medicineLabel = "Medicine";
    public static String washLabel = "Wash";

    public static String aboutPetText = "Pedro Penguin is your own virtual pet that you have to look after. Make sure he's happy and he will stay with you for a long time, you will need to check back on him regularly to make sure he is well.\n\n"+
                                        "To view his status select the Status option from the Options menu. The status page shows you how he is feeling, and you can perform various actions that affect his status.\n";

    public static String caringText = "To look after the pet you can use a number of actions. You access these through the Options > Actions menu:\n\n" +
                                      trainRobberyLabel+" - Get Pedro to the front of the train, and pull the lever to rob the train of food and money!\n\n" +
                                      medicineLabel+" - If Pedro's health is low and feels sick, give him some medicine\n\n" +
                                      washLabel+" - If Pedro is dirty, this will clean him up\n\n" +
                                      "If you don't look after Pedro, he will become unhappy and weak, you can see the effect you are having on him on the status page.If you neglect Pedro for too long he will get weak and leave you.\n\n" +
                                      "You can reset Pedro by selecting the 'Reset' option on the help menu.";
    public static String optionsText = "Other options that are available on the options menu are:\n\n" +
                                       "Sleep & Exit - Puts Pedro to sleep, this means that you can suspend him until you start the application up again (for example if you go on holiday)\n\n" +
                                       "Exit - Exits the application, but Pedro keeps on living in the background, you will need to check back regularly to make sure he is happy.\n\n";
    public static String aboutText = "Example Studio building the world of wireless pets.\n\n"+
                                     "Visit Example Studio on the web at www.petmaker.example\n\n";

    /**
     * Gates the debug list, its menu entry at index 6 and most console tracing. When it is false,
     * mainMenu has six entries and case 6 in commandAction cannot be selected.
     */
    public static boolean debugEnabled = false;
    ///////////////////////////STAGES
    public Display display;
    /**
     * The init stage creates these commands once, and commandAction compares them by identity.
     * Every screen must therefore reuse these instances rather than create new ones.
     */
    public Command
        exitCommand,
        backCommand,
        selectCommand,
        menuCommand,
        resetCommand,
        resetScreenCommand,
        yesCommand,
        noCommand;
    public Form
        resetForm;
    /**
     * Each loading stage nulls the lists it does not show, debugList excepted, so the garbage
     * collector can reclaim them. A null field therefore means the matching show method has to
     * rebuild that list.
     */
    private List
        actionList,
        mainMenu,
        helpList,
        debugList;
    public ActionAnimator
        actionLoader;
    public StateAnimator
        stateLoader;
    /**
     * stateCanvas, stateSprite and stateLoader belong to the current pet-state animation and are
     * dropped together by setPetState and purgeAnimations. statusCanvas and statusPainter are
     * rebuilt on each load of the status stage.
     */
    public PetCanvas
        stateCanvas,
        statusCanvas,
        petCanvas;
    public AnimationPainter
        stateSprite,
        statusPainter;
    public Image
        cachedImage = null;
    /**
     * One canvas and one painter per action. purgeActionsExcept disposes the painter and nulls
     * both fields for every action other than the one being shown. A null canvas therefore makes
     * performAction load that action again through ActionAnimator.
     */
    public PetCanvas
        playCanvas,
        feedCanvas,
        washCanvas,
        medicCanvas;
    public AnimationPainter
        playPainter,
        feedPainter,
        washPainter,
        medicPainter;
    public TrainRobberyScreen trainGameCanvas;
    private DelayedTask delayedTask;
    //////////////////////  THREADS AND TIMERS
    public String petStateName = "";
    public String actionName = "";
    /**
     * petTimer drives the periodic pet-state task and is cancelled only in exitApp. actionTimer is
     * cancelled and replaced on each state change, because a cancelled java.util.Timer cannot
     * schedule again. purgeTimer is replaced the same way in purgeActionsExcept.
     */
    public Timer petTimer = new Timer();
    public Timer actionTimer = new Timer();
    public Timer purgeTimer = new Timer();
    private GameListener petState;
    private Form helpForm;
    private ImageCanvas waitCanvas;
    private ImageCanvas splashCanvas;
    private Image statusImage;
    /**
     * While cachingActions is false, purgeActionsExcept frees the other action animations on every
     * call. While purgeOnChange is true, state changes and purgeAnimations also free the state
     * animation.
     */
    private boolean cachingActions = false;
    private boolean purgeOnChange = true;
    // STATES:
    //////////////////////////////

    private int
        stageBoot = 0,  //shows the splash screen
        stageInitGame = 1,
        stageTrainGame = 2,
        stageMenu = 3,
        stageActionList = 4,
        stageStatus = 5,
        stageHelpList = 6,
        stageAboutPet = 7,
        stageCaringPage = 8,
        stageOptionsPage = 9,
        stageAboutPage = 10,
        stageResetPage = 11,
        stagePetScreen = 12,
        loadingStage = stageBoot;
    //////////////////////////////
    ///// SOUND STUFF
    //////////////////////////////
    public boolean soundOn = true;
    /**
     * Indexes into the parallel soundFiles and soundTypes arrays. Each play call passes the file
     * and the MIME type found at the same index.
     */
    private int splashSound = 0;
    private int actionSound = 1;
    private int exitSound = 2;
    public String
        soundFiles[] = {
        "/sounds/splash.mid",
        "/sounds/action.mid",
        "/sounds/showpet.mid",
        "/sounds/fallen.mid"};
    public String
        soundTypes[] = {
        "audio/midi",
        "audio/midi",
        "audio/midi",
        "audio/midi"};
    /**
     * Stays null when the SoundPlayer constructor throws, because the constructor catches that
     * exception and carries on.
     */
    public SoundPlayer soundPlayer = null;
    private TrainRobberyScreen trainGame;
    /////////////////////////////

    public Tamagotchi() {
        // The wait canvas is shown first, and the sound setting is read before the player is
        // built. soundOn is therefore settled before the splash stage can play anything.
        display = Display.getDisplay(this);
        waitCanvas = new ImageCanvas("/wait.png");
        waitCanvas.backgroundColor = 0xffffff;
        display.setCurrent(waitCanvas);
        loadSoundSetting();
        try {
            soundPlayer = new SoundPlayer();
        } catch (Exception ex) {
            //no sound support
        }
        // loadingStage still equals stageBoot here, so this first loader thread builds and shows
        // the splash canvas.
        new Thread(this).start();
    }

    /**
     * Only the splash canvas triggers anything here: its appearance moves loading on to the init
     * stage, so setup continues once the splash is on screen.
     */
    public final void onCanvasShown(Canvas c) {
        if (c == splashCanvas) {
            startLoading(stageInitGame);
        }
    }

    /**
     * Releases the train game's resources through unloadResources, then returns through
     * showPetScreen, which shows the existing pet canvas or loads the pet-screen stage.
     */
    public final void closeGameCanvas() {
        System.out.println("closeGameCanvas called");
        trainGame.unloadResources();
        System.out.println("purged trainCanvas close");
        showPetScreen();
    }

    public void startApp() throws MIDletStateChangeException {
    }

    /**
     * Loader body shared by every loading thread; it builds and shows the screen for whatever
     * stage loadingStage holds. startLoading sets the stage and shows the wait canvas before
     * starting the thread, so each stage begins from the wait screen.
     */
    public void run() {
        System.out.println("loadingStage " + loadingStage);
        // Polls every 10 ms until the display reports the wait canvas as current, so a stage's
        // work never starts while the previous screen is still shown. An interrupted sleep is
        // ignored and the loop simply polls again.
        while (display.getCurrent() != waitCanvas) {
            try {
                Thread.sleep(10);
            } catch (Exception ex) {
            };
        }
        if (loadingStage == stageBoot) {
            //show splash screen
            splashCanvas = new ImageCanvas("/splash.png");
            splashCanvas.backgroundColor = 0x000000;
            splashCanvas.setFullScreenMode(true);
            new Command("Continue", Command.SCREEN, 0);
            //important - get ready for menu listener messages
            splashCanvas.listener = this;
            //////////
            if (soundOn) {
                soundPlayer.play(soundFiles[splashSound], soundTypes[splashSound]);
            }
            // The splash stays up until onCanvasShown calls startLoading(stageInitGame), which
            // starts the next loader thread.
            display.setCurrent(splashCanvas);
        } else if (loadingStage == stageInitGame) { //Stats and general to start

            if (debugEnabled) {
                System.out.println("LS_INIT execute");
            }
            // The splash is released first because no later stage returns to it.
            splashCanvas.release();
            if (debugEnabled) {
                System.out.println("SPLASH purged");
            }
            //////////////////////////////////////////
            exitCommand = new Command("Exit", Command.EXIT, 1);
            // Menu and Back are both BACK-type commands. commandAction tells them apart by
            // identity, not by type.
            menuCommand = new Command("Menu", Command.BACK, 1);
            backCommand = new Command("Back", Command.BACK, 1);
            selectCommand = new Command("Select", Command.SCREEN, 2);
            yesCommand = new Command("Yes", Command.SCREEN, 1);
            noCommand = new Command("No", Command.CANCEL, 1);
            resetCommand = new Command("Reset", Command.SCREEN, 1);
            // The debug list exists only when debugEnabled is true. Its item order, Sick, Happy,
            // Sad, Left, Hungry, matches cases 0 to 4 in commandAction.
            if(debugEnabled){
                debugList = new List("Debug", List.IMPLICIT);
                debugList.append("Sick",null);
                debugList.append("Happy",null);
                debugList.append("Sad",null);
                debugList.append("Left",null);
                debugList.append("Hungry",null);
                debugList.addCommand(backCommand);
                debugList.setCommandListener(this);
            }
            // The pet is restored from the "tamagotchi" record store, or created fresh, and
            // started. It is then scheduled on petTimer to repeat every statusSaveInterval, 120000
            // ms, after the first delay that initialDelay returns.
            petState = loadPetState("tamagotchi");
            petState.start();
            petTimer.schedule(petState, petState.initialDelay(statusSaveInterval),statusSaveInterval);
            ///////////////////////////////////////
            display.setCurrent(petCanvas);
        } else if (loadingStage == stageMenu) {   //show menu
            // Drops every cached screen except the pet and debug screens before the menu is
            // rebuilt, so the sound label always reflects the current soundOn.
            trainGameCanvas = null;
            actionList = null;
            helpList = null;
            helpForm = null;
            resetForm = null;  //will need to re-instantiate later
            statusCanvas = null;
            statusPainter = null; //will need to re-instantiate
            statusImage = null;
            System.gc();
            mainMenu = new List("Menu", List.IMPLICIT);
            mainMenu.addCommand(backCommand);
            mainMenu.setCommandListener(this);
            mainMenu.append("Actions",null);
            mainMenu.append("Status",null);
            // Item order matters because commandAction maps indices 0 Actions, 1 Status, 2 Sound,
            // 3 Help, 4 Sleep & Exit, 5 Exit and 6 Debug.
            if(soundOn){
                mainMenu.append("Sound: On",null);
            }else{
                mainMenu.append("Sound: Off",null);
            }
            mainMenu.append("Help",null);
            mainMenu.append("Sleep & Exit",null);
            mainMenu.append("Exit",null);
            if(debugEnabled){
                mainMenu.append(" 6. Debug",null);
            }
            display.setCurrent(mainMenu);
        } else if (loadingStage == stageTrainGame) {
            if (debugEnabled) {
                System.out.println("LS TRAINGAME loading");
            }
            trainGameCanvas = null;
            mainMenu = null; //will need to re-instantiate
            actionList = null;
            resetForm = null;
            helpList = null;
            helpForm = null;
            statusCanvas = null;
            statusPainter = null;
            statusImage = null;
            System.gc();
            // A fresh train game screen is built on each load of this stage, sized 128 by 128 and
            // given the shared pet state and sound player. Its resources are loaded before it is
            // shown, and closeGameCanvas unloads them again.
            trainGame = new TrainRobberyScreen(this, petState, 128, 128, soundPlayer);
            trainGame.loadResources();
            display.setCurrent(trainGame);

        } else if (loadingStage == stageStatus) {
            if (debugEnabled) {
                System.out.println("LS STATUS loading");
            }
            mainMenu = null; //will need to re-instantiate
            actionList = null;
            resetForm = null;
            helpList = null;
            helpForm = null;
            trainGameCanvas = null;
            System.gc();
            try {
                // stat.png is the background that the bars and the uptime text are drawn over.
                statusImage = Image.createImage("/stat.png");
            } catch (Exception err) {
                logError(err.toString());
            }
            statusCanvas = new PetCanvas(display,false,false);
            statusCanvas.backgroundColor = 0xffffff;
            // Drawing happens on a mutable copy, because an image loaded from a resource is
            // immutable in MIDP and cannot be drawn on directly.
            Image barsImage = Image.createImage(statusImage.getWidth(), statusImage.getHeight());
            Graphics g = barsImage.getGraphics();
            g.drawImage(statusImage, 0, 0, Graphics.TOP|Graphics.LEFT);
            // Happiness is capped at 10000, so its bar is at most 100 pixels wide after dividing
            // by 100. Sadness is floored at 0, so its width is never negative. Happiness 7350, for
            // example, draws a 73-pixel bar.
            int happy = petState.happiness; if (happy > 10000) {
                happy = 10000;
            }
            int sad = petState.sadness; if (sad < 0) {
                sad = 0;
            }
            // Uptime is split into days, hours and minutes by repeated division and subtraction,
            // and seconds are dropped. For example, 90061000 ms gives 1 day with 3661000 left,
            // then 1 hour with 61000 left, then 1 minute.
            long deltaUpTime = petState.currentTime - petState.startTime;
            long unitLength = 86400000;
            long days = deltaUpTime / unitLength;
            deltaUpTime = deltaUpTime - (days * unitLength);
            unitLength = 3600000;
            long hours = deltaUpTime / unitLength;
            deltaUpTime = deltaUpTime - (hours * unitLength);
            unitLength = 60000;
            long mins = deltaUpTime / unitLength;
            g.setColor(0x0099);
            // Five bars, each 3 pixels high, start at x 14 and are spaced 16 pixels apart. Hunger
            // is divided by 220 rather than 100, so a hunger of 22000 draws a 100-pixel bar.
            g.fillRect(14,13,(happy/100),3);
            g.fillRect(14,29,(sad/100),3);
            g.fillRect(14,45,(petState.hunger/220),3);
            g.fillRect(14,61,(petState.cleanliness/100),3);
            g.fillRect(14,77,(petState.health/100),3);
            g.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL));
            g.setColor(0x000000);
            g.drawString(""+days+"d "+hours+"h "+mins+"m",37,90,Graphics.BASELINE|Graphics.LEFT);
            // The canvas and painter are kept in fields so showStatus can show them again until
            // another stage nulls them.
            statusPainter = new AnimationPainter(statusCanvas, barsImage, 0);
            statusCanvas.painter = statusPainter;
            statusCanvas.addCommand(backCommand);
            statusCanvas.setCommandListener(this);
            display.setCurrent(statusCanvas);
        } else if (loadingStage == stageActionList) {  //purge the action and show
            if (debugEnabled) {
                System.out.println("LS ACTION LIST loading");
            }
            mainMenu = null;
            statusCanvas = null;
            statusPainter = null; //will need to re-instantiate
            statusImage = null;
            trainGameCanvas = null;
            helpList = null; //will need to re-instantiate
            helpForm = null;
            resetForm = null;
            System.gc();
            if (debugEnabled) {
                System.out.println("Purge complete");
            }
            // The order must match commandAction: index 0 starts the train game, 1 gives medicine
            // and 2 washes.
            actionList = new List("Actions", List.IMPLICIT);
            actionList.addCommand(backCommand);
            actionList.setCommandListener(this);
            actionList.append(trainRobberyLabel, null);
            actionList.append(medicineLabel, null);
            actionList.append(washLabel, null);
            display.setCurrent(actionList);
        } else if (loadingStage == stageHelpList) {  //purge the action and show
            if (debugEnabled) {
                System.out.println("LS HELP MENU loading");
            }
            mainMenu = null;
            actionList = null;
            statusCanvas = null;
            statusPainter = null;
            statusImage = null;
            trainGameCanvas = null;
            helpForm = null; //will need to re-instantiate
            resetForm = null;
            System.gc();
            // List indices 0 to 4 map to openHelpTopic 1 to 5 in commandAction.
            helpList = new List("Help Topics", List.IMPLICIT);
            helpList.addCommand(backCommand);
            helpList.setCommandListener(this);
            helpList.append("About Your Pet", null);
            helpList.append("Caring for Pedro", null);
            helpList.append("Other Options", null);
            helpList.append("About", null);
            helpList.append("Reset", null);
            display.setCurrent(helpList);
        } else if (loadingStage == stageAboutPet) {
            if (debugEnabled) {
                System.out.println("LS HELP1 loading");
            }
            mainMenu = null;
            actionList = null;
            helpList = null; //will need to re-instantiate
            resetForm = null;
            statusCanvas = null;
            statusPainter = null; //will need to re-instantiate
            statusImage = null;
            trainGameCanvas = null;
            System.gc();
            // All four text pages reuse the helpForm field, which is how the Back handler
            // recognises any of them and returns to the help list.
            helpForm = new Form("About Pedro");
            helpForm.addCommand(backCommand);
            helpForm.setCommandListener(this);
            helpForm.append(aboutPetText);
            display.setCurrent(helpForm);
        } else if (loadingStage == stageCaringPage) {
            mainMenu = null;
            actionList = null;
            helpList = null; //will need to re-instantiate
            statusCanvas = null;
            statusPainter = null; //will need to re-instantiate
            statusImage = null;
            resetForm = null;
            trainGameCanvas = null;
            System.gc();
            helpForm = new Form("Caring For Pedro");
            helpForm.addCommand(backCommand);
            helpForm.setCommandListener(this);
            helpForm.append(caringText);
            display.setCurrent(helpForm);
        } else if (loadingStage == stageOptionsPage) {
            mainMenu = null;
            actionList = null;
            helpList = null; //will need to re-instantiate
            statusCanvas = null;
            statusPainter = null; //will need to re-instantiate
            statusImage = null;
            resetForm = null;
            trainGameCanvas = null;
            System.gc();
            helpForm = new Form("Other Options");
            helpForm.addCommand(backCommand);
            helpForm.setCommandListener(this);
            helpForm.append(optionsText);
            display.setCurrent(helpForm);
        } else if (loadingStage == stageAboutPage) {
            mainMenu = null;
            actionList = null;
            helpList = null; //will need to re-instantiate
            statusCanvas = null;
            statusPainter = null; //will need to re-instantiate
            statusImage = null;
            trainGameCanvas = null;
            resetForm = null;
            System.gc();
            helpForm = new Form("About");
            helpForm.addCommand(backCommand);
            helpForm.setCommandListener(this);
            helpForm.append(aboutText);
            display.setCurrent(helpForm);
        } else if (loadingStage == stageResetPage) {
            mainMenu = null;
            actionList = null;
            helpList = null;
            statusCanvas = null;
            statusPainter = null;
            statusImage = null;
            resetForm = null;
            trainGameCanvas = null;
            System.gc();
            // The reset form carries only Yes and No. commandAction handles it in its own block
            // and returns before the general Back and No handling.
            resetForm = new Form("Reset");
            resetForm.addCommand(yesCommand);
            resetForm.addCommand(noCommand);
            resetForm.setCommandListener(this);
            resetForm.append("Are you sure you want to reset Pedro?");
            display.setCurrent(resetForm);
        } else if (loadingStage == stagePetScreen) {
            mainMenu = null;
            actionList = null;
            helpList = null; //will need to re-instantiate
            statusCanvas = null;
            statusPainter = null; //will need to re-instantiate
            statusImage = null;
            resetForm = null;
            trainGameCanvas = null;
            System.gc();
            // petState.start is called again before the pet canvas is shown, as on the init stage.
            petState.start();
            display.setCurrent(petCanvas);
        }
    }

    /**
     * Starts the next stage of loading.
     */
    public final void startLoading(int stage) {
        if (debugEnabled) {
            System.out.println("Starting loading stage: " + stage);
        }
        // The stage is stored before the thread starts so run reads the new value. The wait canvas
        // is set so run's polling loop can exit.
        loadingStage = stage;
        display.setCurrent(waitCanvas);
        new Thread(this).start();
    }

    /**
     * Displays a new petstate animation - clears current pet state first
     */
    public final void setPetState(String pState) {
        System.out.println("setPetState called");
        // The screen shown before this call is captured once and used for both checks below.
        Displayable d = display.getCurrent();
        boolean runAnimation = true;
        if (d == petCanvas
            || d == waitCanvas
            || d == debugList
            || d == playCanvas
            || d == feedCanvas
            || d == washCanvas
            || d == medicCanvas
            || d == resetForm
            || d == splashCanvas
            ) {
            // runAnimation is false when the pet canvas, the wait or splash canvas, the debug
            // list, an action canvas or the reset form is showing. It goes to StateAnimator
            // together with that screen.
            runAnimation = false;
        } //Show stationary pet state
        if (debugEnabled) {
            System.out.println("Setting state to " + pState);
        }
        // For the same state, the pet canvas is redisplayed only from those pet-related screens,
        // so a menu, status page or help page is never covered by a repeat call.
        if (petStateName.equals(pState)) {
            if (d == petCanvas
                || d == waitCanvas
                || d == debugList
                || d == splashCanvas
                || d == playCanvas
                || d == feedCanvas
                || d == washCanvas
                || d == medicCanvas
                || d == resetForm
                ) {
                if (debugEnabled) {
                    System.out.println("Maintaining current " + petStateName + " state");
                }
                refreshPetScreen();
            } else {
                if (debugEnabled) {
                    System.out.println("Not refreshing over menu");
                }
            }
        } else {
            if (debugEnabled) {
                System.out.println("Recycling current " + petStateName + " state to " + pState);
            }
            // The name is stored first so that later calls with this state take the refresh branch
            // instead of reloading.
            petStateName = pState;
            display.setCurrent(waitCanvas);
            if (stateSprite != null) {
                stateSprite.dispose();
            }
            //Release action layer resources:
            if (purgeOnChange) {
                // "purged" matches none of the action names, so purgeActionsExcept frees all four
                // action canvases and actionName no longer matches any real action.
                actionName = "purged";
                purgeActionsExcept(actionName);
            }
            stateCanvas = null;
            stateSprite = null;
            stateLoader = null;
            if (actionTimer != null) {
                actionTimer.cancel();
            }
            actionTimer = null;
            System.gc();
            // The old timer is cancelled and a new Timer is created for the new state's
            // animation.
            actionTimer = new Timer();
            // StateAnimator receives the screen captured before the wait canvas was set, along
            // with runAnimation, and loads the new state on its own thread.
            stateLoader = new StateAnimator(pState, this, d, runAnimation);
            try {
                stateLoader.start();
            } catch (Exception error) {
                error.printStackTrace();
            }
        }
    }

    /**
     * Replays the appropriate animations in the current petstate,
     * use if haven't changed animation but does not reload animations
     */
    public final void refreshAnimation() {
        System.out.println("display animation");
        // Resumes and restarts the pet state's existing animation without creating new sprites or
        // canvases.
        petState.resumeAnimation();
        petState.start();
    }

    /**
     * Shows the pet screen with its current state animation.
     */
    public final void refreshPetScreen() {
        if (debugEnabled) {
            System.out.println("Forcing refresh for pet STATE");
        }
        display.setCurrent(petCanvas);
    }

    public final void showCanvas(PetCanvas canvas) {
        display.setCurrent(canvas);
    }

    /**
     * Each call starts a DelayedTask with taskDelay, 3000, for the given canvas before any sound
     * decision is made. When sound is on, the play canvas returns without a sound, while the
     * medicine, feed and wash canvases play the action sound.
     */
    public final void playAnimationSound(PetCanvas canvas) {
        delayedTask = new DelayedTask(this, canvas, taskDelay);
        delayedTask.start();
        if (canvas == playCanvas & soundOn) {
            if (soundOn) {
                return;
            }
        } else if (canvas == medicCanvas) {
            if (soundOn) {
                System.out.println("playing " + soundFiles[actionSound]);
                soundPlayer.play(soundFiles[actionSound], soundTypes[actionSound]);
            }

        } else if (canvas == feedCanvas) {
            if (soundOn) {
                System.out.println("playing " + soundFiles[actionSound]);
                soundPlayer.play(soundFiles[actionSound], soundTypes[actionSound]);
            }
        } else if (canvas == washCanvas) {
            if (soundOn) {
                System.out.println("playing " + soundFiles[actionSound]);
                soundPlayer.play(soundFiles[actionSound], soundTypes[actionSound]);
            }
        }
    }

    public final void performAction(String actionString) {
        if (debugEnabled) {
            System.out.println("----------------------------\nPerforming action " + actionString);
        }
        // Repeating the current action with one of the four known names replays it through
        // playAnimationSound without loading. Any other case falls through to the loading path.
        if (actionName.equals(actionString)) {
            if (actionString.equals("feed")) {
                if (debugEnabled) {
                    System.out.println("Maintaining current action feed");
                }
                playAnimationSound(feedCanvas);
                return;
            } else if (actionString.equals("play")) {
                if (debugEnabled) {
                    System.out.println("Maintaining current action play");
                }
                playAnimationSound(playCanvas);
                return;
            } else if (actionString.equals("wash")) {
                if (debugEnabled) {
                    System.out.println("Maintaining current action wash");
                }
                playAnimationSound(washCanvas);
                return;
            } else if (actionString.equals("medic")) {
                if (debugEnabled) {
                    System.out.println("Maintaining current action medic");
                }
                playAnimationSound(medicCanvas);
                return;
            }
        }
        //Set up appropriate new layer
        //Update current
        actionName = actionString;
        // actionName is set before purging so that the chosen action's canvas is kept and all the
        // others are freed.
        purgeActionsExcept(actionString);
        if (actionString.equals("feed")) {
            if (feedCanvas == null) {
                if (debugEnabled) {
                    System.out.println("Loading feed action animation");
                }
                // When the canvas is missing, the wait canvas is shown, purgeAnimations frees the
                // state animation, and ActionAnimator loads the frames. A cached canvas is
                // replayed directly instead.
                display.setCurrent(waitCanvas);
                purgeAnimations();
                actionLoader = new ActionAnimator(actionString, this);
                actionLoader.start();
            } else {
                if (debugEnabled) {
                    System.out.println("Feed action animation already cached, displaying");
                }
                playAnimationSound(feedCanvas);
            }
        } else if (actionString.equals("play")) {
            if (debugEnabled) {
                System.out.println("Loading play action animation");
            }
            if (playCanvas == null) {
                display.setCurrent(waitCanvas);
                purgeAnimations();
                actionLoader = new ActionAnimator(actionString, this);
                actionLoader.start();
            } else {
                if (debugEnabled) {
                    System.out.println("Play action animation already cached, displaying");
                }
                playAnimationSound(playCanvas);
            }

        } else if (actionString.equals("wash")) {
            if (washCanvas == null) {
                if (debugEnabled) {
                    System.out.println("Loading wash action animation");
                }
                display.setCurrent(waitCanvas);
                purgeAnimations();
                actionLoader = new ActionAnimator(actionString, this);
                actionLoader.start();
            } else {
                if (debugEnabled) {
                    System.out.println("Wash action animation already cached, displaying");
                }
                playAnimationSound(washCanvas);
            }

        } else if (actionString.equals("medic")) {
            if (medicCanvas == null) {
                if (debugEnabled) {
                    System.out.println("Loading medic action animation");
                }
                display.setCurrent(waitCanvas);
                purgeAnimations();
                actionLoader = new ActionAnimator(actionString, this);
                actionLoader.start();
            } else {
                if (debugEnabled) {
                    System.out.println("Medic action animation already cached, displaying");
                }
                playAnimationSound(medicCanvas);
            }

        }
    }

    /**
     * Setting petStateName to "purged" means the next setPetState call with a real state name
     * takes the reload branch rather than the refresh branch.
     */
    public final void purgeAnimations() {
        if (purgeOnChange) {
            if (stateSprite != null) {
                stateSprite.dispose();
            }
            stateCanvas = null;
            stateSprite = null;
            stateLoader = null;
            if (actionTimer != null) {
                actionTimer.cancel();
            }
            actionTimer = null;
            System.gc();
            petStateName = "purged";
        }
    }

    public final void purgeActionsExcept(String actionString) {
        if (cachingActions) {
            if (debugEnabled) {
                System.out.println("Caching action animations, so not purging");
            }
        } else { //Eliminate unused residual layers
            // The purge timer is cancelled and replaced on every purge, since a cancelled
            // java.util.Timer cannot be reused.
            purgeTimer.cancel();
            purgeTimer = null;
            purgeTimer = new Timer();
            // Each painter is disposed before its references are nulled. A non-null action canvas
            // must therefore always have its painter set, which holds because purging nulls both
            // together.
            if (!actionString.equals("feed")) {
                if (feedCanvas != null) {
                    if (debugEnabled) {
                        System.out.println("Purging feed action");
                    }
                    feedPainter.dispose();
                    feedPainter = null;
                    feedCanvas = null;
                }
            }
            if (!actionString.equals("play")) {
                if (playCanvas != null) {
                    if (debugEnabled) {
                        System.out.println("Purging play action");
                    }
                    playPainter.dispose();
                    playPainter = null;
                    playCanvas = null;
                }
            }
            if (!actionString.equals("wash")) {
                if (washCanvas != null) {
                    if (debugEnabled) {
                        System.out.println("Purging wash action");
                    }
                    washPainter.dispose();
                    washPainter = null;
                    washCanvas = null;
                }
            }
            if (!actionString.equals("medic")) {
                if (medicCanvas != null) {
                    if (debugEnabled) {
                        System.out.println("Purging medic action");
                    }
                    medicPainter.dispose();
                    medicPainter = null;
                    medicCanvas = null;
                }
            }
            System.gc();
        }
    }

    /**
     * Writes the message to standard output with an "Error: " prefix; nothing else records it.
     */
    public static void logError(String message) {
        System.out.println("Error: " + message + "\n");
    }

    /**
     * Topics are 1-based: 1 about the pet, 2 caring, 3 other options, 4 about and 5 reset. Any
     * other number does nothing.
     */
    public final void openHelpTopic(int topic) {
        switch (topic) {
        case 1:
            startLoading(stageAboutPet);
            break;
        case 2:
            startLoading(stageCaringPage);
            break;
        case 3:
            startLoading(stageOptionsPage);
            break;
        case 4:
            startLoading(stageAboutPage);
            break;
        case 5:
            startLoading(stageResetPage);
            break;

        }
    }

    /**
     * Each show method redisplays the cached screen if it still exists and otherwise goes through
     * startLoading. Because loading stages null the other screens, returning to an earlier screen
     * usually rebuilds it.
     */
    public final void showHelpList() {
        if (helpList == null) {
            startLoading(stageHelpList);
        } else {
            display.setCurrent(helpList);
        }
    }

    public final void showResetForm() {
        if (resetForm == null) {
            startLoading(stageResetPage);
        }
        // clearAnimation runs on both paths, before the reset form is set as current.
        petState.clearAnimation();
        display.setCurrent(resetForm);
    }

    public final void showMainMenu() {
        if (mainMenu == null) {
            startLoading(stageMenu);
        } else {
            display.setCurrent(mainMenu);
        }
    }

    public final void showTrainGame() {
        System.out.println("showTrainGame() called");
        if (trainGameCanvas == null) {
            startLoading(stageTrainGame);
        } else {
            display.setCurrent(trainGameCanvas);
        }
    }

    public final void showActionList() {
        if (actionList == null) {
            startLoading(stageActionList);
        } else {
            display.setCurrent(actionList);
        }
    }

    public final void showStatus() {
        if (statusCanvas == null) {
            startLoading(stageStatus);
        } else {
            display.setCurrent(statusCanvas);
        }
    }

    public final void showPetScreen() {
        if (petCanvas == null) {
            startLoading(stagePetScreen);
        } else {
            display.setCurrent(petCanvas);
        }
    }

    /**
     * The blocks below are separate ifs, not else-ifs. A command from one screen can still match
     * the later Back/No/Menu checks, except on the reset form, whose block returns.
     */
    public void commandAction(Command c, Displayable d) {
        // Each debug choice clears the running animation before forcing the named state through
        // setPetState.
        if(d == debugList && (c == List.SELECT_COMMAND || c == selectCommand)){
            switch(debugList.getSelectedIndex()){
                case 0:
                    petState.clearAnimation();
                    setPetState("sick");
                    break;
                case 1:
                    petState.clearAnimation();
                    setPetState("happy");
                    break;
                case 2:
                    petState.clearAnimation();
                    setPetState("sad");
                    break;
                case 3:
                    petState.clearAnimation();
                    setPetState("left");
                    break;
                case 4:
                    petState.clearAnimation();
                    setPetState("hungry");
                    break;
            }
        }
        // These two commands act from any screen and return at once, skipping the rest of the
        // dispatch.
        if (c == resetScreenCommand) {
            showResetForm();
            return;
        }
        if (c == resetCommand) {
            petState.resetPet();
            return;
        }
        if (d == resetForm) {
            // Yes resets the pet. Any other command on this form resumes the animation and returns
            // to the help list.
            if (c == yesCommand) {
                petState.resetPet();
            } else {
                petState.resumeAnimation();
                showHelpList();
            }
            return;
        }
        // Medicine and wash prepare the pet state before performAction starts their animation. The
        // train game opens its own screen instead.
        if(d == actionList && (c == List.SELECT_COMMAND || c == selectCommand)){
            switch(actionList.getSelectedIndex()){
                case 0:
                    petState.clearAnimation();
                    showTrainGame();
                    break;
                case 1:
                    petState.clearAnimation();
                    petState.prepareMedic();
                    performAction("medic");
                    break;
                case 2:
                    petState.clearAnimation();
                    petState.prepareWash();
                    performAction("wash");
                    break;
            }
        }
        if (d == mainMenu && (c == List.SELECT_COMMAND || c == selectCommand)) {
            switch (mainMenu.getSelectedIndex()) {
            case 0: //Actions
                showActionList();
                break;
            case 1:
                showStatus();
                break;
            case 2:
                // Sound toggles in place: the label at index 2 is replaced, soundOn is flipped and
                // the one-byte record is written, all without leaving the menu.
                if (soundOn) {
                    mainMenu.set(2, "Sound: Off", null);
                    soundOn = false;
                } else {
                    mainMenu.set(2, "Sound: On", null);
                    soundOn = true;
                }
                saveSoundSetting();
                break;
            case 3: //Help
                showHelpList();
                break;
            case 4:
                // Sleep & Exit calls petState.sleep before exitApp, so the save that exitApp makes
                // happens after the sleep.
                petState.sleep();
                exitApp();
                break;
            case 5:
                exitApp();
                break;
            case 6: //debug
                display.setCurrent(debugList);
                petState.clearAnimation();
                break;
            }
        }
        if (d == helpList && (c == List.SELECT_COMMAND || c == selectCommand)) {
            switch (helpList.getSelectedIndex()) {
            case 0:
                openHelpTopic(1);
                break;
            case 1:
                openHelpTopic(2);
                break;
            case 2:
                openHelpTopic(3);
                break;
            case 3:
                openHelpTopic(4);
                break;
            case 4:
                openHelpTopic(5);
                break;
            case 5:
                showResetForm();
                break;
            }
        }
        // Menu always opens the main menu. Back or No goes from a help page to the help list, from
        // the action list, status page or help list to the main menu, and from anything else to
        // the pet canvas, playing the exit sound when sound is on.
        if (c == menuCommand) {
            System.out.println("show main menu");
            showMainMenu();
        } else if (c == exitCommand) {
            exitApp();

        } else if ((c == noCommand) || (c == backCommand)) {
            if (display.getCurrent() == helpForm) {
                showHelpList();
            } else if ((display.getCurrent() == actionList) || (display.getCurrent() == statusCanvas) || (display.getCurrent() == helpList)) {

                showMainMenu();
            } else {
                if(soundOn){ System.out.println("playing "+soundFiles[exitSound]);soundPlayer.play(soundFiles[exitSound],soundTypes[exitSound]);}
                display.setCurrent(petCanvas);
            }
        }

    }

    /**
     * Overwrites record 1, which loadPetState adds on first run. Any failure is logged and the
     * save is skipped.
     */
    public final void savePetState(GameListener pet, String recordName) {
        try {
            RecordStore rs = RecordStore.openRecordStore(recordName, true);
            byte[] petBytes = pet.toBytes();
            rs.setRecord(1, petBytes, 0, petBytes.length);
            rs.closeRecordStore();
        } catch (Exception ex) {
            logError(ex.toString());
        }
    }

    public final GameListener loadPetState(String recordName) {
        GameListener pet = null;
        try {
            RecordStore rs = RecordStore.openRecordStore(recordName, true);
            // An empty store means first run: a new pet is built and its bytes are added as the
            // first record, which takes ID 1 in a new store, so later setRecord(1, ...) calls find
            // it.
            if (rs.getNumRecords() > 0) {
                byte[] petBytes = rs.getRecord(1);
                pet = new GameListener(this, petBytes);
            } else {
                pet = new GameListener(this);
                byte[] petBytes = pet.toBytes();
                rs.addRecord(petBytes, 0, petBytes.length);
            }
            // On a record-store failure the error is logged, and whatever pet was built by then,
            // possibly null, is returned.
            rs.closeRecordStore();
        } catch (Exception ex) {
            logError(ex.toString());
        }
        return pet;
    }

    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        // Shutdown by the platform takes the same path as a menu exit, so the pet state is saved
        // either way.
        exitApp();
    }

    public final void exitApp() {
        // The pet state is saved before the timers are cancelled and notifyDestroyed is called.
        // petTimer has no null check because it is never replaced.
        savePetState(petState, "tamagotchi");
        petTimer.cancel();
        if (purgeTimer != null) {
            purgeTimer.cancel();
        }
        if (actionTimer != null) {
            actionTimer.cancel();
        }
        notifyDestroyed();
    }

    public void pauseApp() {
    }

    /**
     * Writes one byte, 1 for on and 0 for off, to record 1 of the "sounds" store.
     */
    private void saveSoundSetting() {
        RecordStore recordStore = null;
        byte[] soundRecord = new byte[1];
        if (soundOn) {
            soundRecord[0] = 1;
        } else {
            soundRecord[0] = 0;
        }
        try {
            recordStore = RecordStore.openRecordStore("sounds", true);
            recordStore.setRecord(1, soundRecord, 0, 1);
            recordStore.closeRecordStore();
        } catch (InvalidRecordIDException ireide) {
            try {
                recordStore.closeRecordStore();
                recordStore = RecordStore.openRecordStore("sounds", true);
                recordStore.addRecord(soundRecord, 0, 1);
                recordStore.closeRecordStore();
            } catch (RecordStoreException rse) {
                //ignore
            }
        } catch (RecordStoreException rse) {
            //ignore
        }
    }

    private void loadSoundSetting() {
        RecordStore recordStore = null;
        byte[] soundRecord;
        // Sound defaults to on, and only a stored byte of 0 turns it off, so a missing record or
        // any other byte value keeps it on.
        soundOn = true;
        try {
            // The store is opened with create set to true, so the first launch creates an empty
            // store and reads nothing.
            recordStore = RecordStore.openRecordStore("sounds", true);
            if (recordStore.getNumRecords() > 0) {
                soundRecord = recordStore.getRecord(1);
                if (soundRecord[0] == 0) {
                    soundOn = false;
                }
            }
            recordStore.closeRecordStore();
        } catch (RecordStoreException ex) {
            try {
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                }
            } catch (RecordStoreException rse) {
                //ignore
            }
        }
    }
}
