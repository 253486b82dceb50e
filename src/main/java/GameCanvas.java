/*
 * Draws every screen of the game from one shared instance that also owns the loaded 3D assets and
 * 2D images. loadAssets fills the texture, mesh and role tables from M3G files and loads the UI
 * images; refreshStage then picks the level texture, rebinds unit models and rebuilds the terrain
 * buffers. render is called each frame with a time delta and dispatches on gameState.screen to one
 * draw method. drawGame aims the camera at the target unit, renders props, terrain, units and
 * particles through the shared Graphics3D, then paints the 2D HUD on top. Many draw methods
 * advance shared counters such as bgOffsetA, cursorFrame, frame and hintBob on each call, so their
 * animation speed follows the frame rate. Init and release pairs create and drop the images and
 * labels each screen needs.
 */
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Light;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.SkinnedMesh;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.World;

/**
 * Holds a single instance, created when the class initializes and returned by getInstance. The
 * private constructor only sets fields; assets arrive later through loadLoadingImages, loadAssets
 * and refreshStage.
 */
public final class GameCanvas {

    /**
     * Origin used by the 2D drawing and clip rectangles. Every full-screen setClip here spans
     * clipX, clipY to screenWidth by screenHeight.
     */
    public static int clipX = 0;
    public static int clipY = 0;
    /**
     * Logical screen size in pixels. Layout offsets such as screenHeight - 45 for the buttons and
     * the fixed 176-wide highlight bands in drawGameMenu assume a screen near this size.
     */
    public static int screenWidth = 176;
    public static int screenHeight = 208;
    /**
     * Computed once from the initial size, giving 88 and 104. Nothing in this class recomputes
     * them when screenWidth or screenHeight change.
     */
    public static int centerX = screenWidth >> 1;
    public static int centerY = screenHeight >> 1;

    /**
     * One Graphics3D serves all 3D drawing. Each render needs bindTarget before it and
     * releaseTarget after it, and the ambient light added in loadAssets stays registered on it.
     */
    public static Graphics3D graphics3D = Graphics3D.getInstance();

    public Texture2D currentTexture = null;

    public Appearance appearance = new Appearance();

    public CompositingMode compositingMode = null;
    public CompositingMode altCompositingMode = null;
    /**
     * Reused for every 3D view. drawGame sets a perspective projection and drawMapScreen a
     * parallel one, each just before setCamera, so neither screen inherits the other's projection.
     */
    public Camera camera = new Camera();

    /**
     * Scaled frame time from the latest render call. It is static so other code can read it
     * without the instance.
     */
    public static int ticks;

    /**
     * Keeps the previous call's ticks; render copies it before overwriting ticks.
     */
    private int lastTicks;

    public Font font;

    /**
     * Multiplier applied to each render's timeDelta before truncation to int. With 1.0, a delta of
     * 50 gives ticks 50.
     */
    private float timeScale = 1.0F;

    /**
     * Stays null until loadAssets creates it, so refreshStage, drawGame and drawMapScreen need
     * loadAssets to have run first.
     */
    public TerrainMeshRenderer terrainRenderer = null;

    /**
     * Shared game model. Every draw method reads it, and several write to it, for example
     * frameCount, loadTimer, the camera values and the tip timer.
     */
    public GameState gameState;

    /**
     * Built eagerly during class initialization, so GameState.getInstance runs at that point
     * through the constructor.
     */
    private static GameCanvas instance = new GameCanvas();

    /**
     * Level and main textures keyed "1", "2", "3" and "main", filled by loadAssets.
     */
    private Hashtable textures;
    /**
     * Scene objects keyed by the names loadStrings reads, filled by loadWorld. The first object
     * stored under a name is kept.
     */
    private Hashtable meshes;
    /**
     * One SkinnedMesh per role name ("N_1", "N_2"), filled by loadRole and handed to units by
     * bindRoleMeshes.
     */
    public Hashtable roles;
    /**
     * Maps a user ID, written as a decimal string, to an object name. loadWorld uses it to name
     * world children.
     */
    private Hashtable objNames;

    public Particle bombEffect = null;

    /**
     * When true, drawMainMenu shows six rows, including moreGames, starting at y 33; otherwise it
     * shows five rows starting at y 43.
     */
    public static boolean extendedMenu = false;

    /**
     * Order matters. loadStrings must fill objNames before any loadWorld, because loadWorld stores
     * only children whose user ID has a name there. The level worlds come before main.m3g, so a
     * name found in both keeps the level object. minimapMesh is looked up only after all worlds
     * are loaded.
     */
    public final void loadAssets() {
        loadRole("N_1");
        // loadLog grows after each finished step, so its text shows how far loading got when a
        // later step throws.
        loadLog += ".N_1";
        loadRole("N_2");
        loadLog += ".N_2";
        loadStrings();

        loadWorld("/res/level_1.m3g");
        loadLog += ".L_1";
        loadWorld("/res/level_2.m3g");
        loadWorld("/res/level_3.m3g");

        loadWorld("/res/main.m3g");
        loadLog += ".main";

        Object3D[] objects = null;
        Image2D image1 = null;
        Image2D image2 = null;
        Image2D image3 = null;
        Image2D image4 = null;

        // One try covers all four images. If one load throws, that image and every image after it
        // stay null.
        try {
            // Loader.load returns the root objects of the file, and the first one is cast to
            // Image2D.
            objects = Loader.load("/res/1.png");
            image1 = (Image2D)objects[0];

            objects = Loader.load("/res/2.png");
            image2 = (Image2D)objects[0];

            objects = Loader.load("/res/3.png");
            image3 = (Image2D)objects[0];

            objects = Loader.load("/res/main.png");
            image4 = (Image2D)objects[0];

        } catch (Exception exception1) {
            exception1.printStackTrace();
        }

        // FUNC_MODULATE multiplies the texture colour by the lit surface colour. All four level
        // and main textures use the same blending.
        Texture2D texture = new Texture2D(image1);
        texture.setBlending(Texture2D.FUNC_MODULATE);
        textures.put("1", texture);

        Texture2D texture2 = new Texture2D(image2);
        texture2.setBlending(Texture2D.FUNC_MODULATE);
        textures.put("2", texture2);

        Texture2D texture3 = new Texture2D(image3);
        texture3.setBlending(Texture2D.FUNC_MODULATE);
        textures.put("3", texture3);

        Texture2D texture4 = new Texture2D(image4);
        texture4.setBlending(Texture2D.FUNC_MODULATE);
        textures.put("main", texture4);

        loadLog += "..texture";

        // The culling mode goes only on the shared appearance; meshes loaded from M3G files keep
        // their own appearances.
        PolygonMode polygonMode = new PolygonMode();
        // Back faces of meshes drawn with this appearance are skipped.
        polygonMode.setCulling(PolygonMode.CULL_BACK);
        appearance.setPolygonMode(polygonMode);

        // Additive blending: the source colour scaled by its alpha is added to what is already in
        // the target.
        compositingMode = new CompositingMode();
        compositingMode.setBlending(CompositingMode.ALPHA_ADD);

        altCompositingMode = new CompositingMode();
        // REPLACE overwrites the colour without blending.
        altCompositingMode.setBlending(CompositingMode.REPLACE);

        Light light = new Light();
        // An ambient light has no position and lights every surface evenly. It is added once,
        // with a null transform, and stays registered on the shared Graphics3D for every later
        // render.
        light.setMode(Light.AMBIENT);
        light.setIntensity(2F);
        graphics3D.addLight(light, null);

        // Created here without a height map; refreshStage loads the map and builds its buffers.
        terrainRenderer = new TerrainMeshRenderer();

        // The same bg2.png is combined with three different .cpt files to give the level select,
        // pause menu and scrolling backgrounds.
        try {
            levelSelectBackground = SpriteDraw.loadCompressed("/res/UI/bg2.png",
                            "/res/UI/bg.cpt");
            gameMenuBackground = SpriteDraw.loadCompressed("/res/UI/bg2.png",
                            "/res/UI/bg3.cpt");
            scrollImage = SpriteDraw.loadCompressed("/res/UI/bg2.png",
                            "/res/UI/bg4.cpt");
            mainMenuBackground = Image.createImage("/res/UI/bg2.png");
            slotImage = Image.createImage("/res/UI/button2.png");
            buttonImage = Image.createImage("/res/UI/button.png");
            arrowImage = Image.createImage("/res/UI/point.png");
            barImage = Image.createImage("/res/UI/space.png");

            // Taken from the meshes table, so it depends on the loadWorld calls above having
            // stored an object under "T_5". drawMapScreen renders it for each living non-player
            // unit.
            minimapMesh = (Mesh)findMesh("T_5");

            mapImage = Image.createImage("/res/UI/map.png");
            c4Image = Image.createImage("/res/UI/c4.png");
            numberImage = Image.createImage("/res/UI/number.png");
            starImage = Image.createImage("/res/UI/star.png");
            keyImage = Image.createImage("/res/UI/key.png");
            bloodImage = Image.createImage("/res/UI/blood.png");
            bloodImage2 = Image.createImage("/res/UI/blood2.png");
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Loads only the images the loading screens need. It must run before drawLevelLoading or
     * drawResourceLoading, which read the widths of both images.
     */
    public final void loadLoadingImages() {
        // Kept apart from loadAssets so the loading screens can draw before loadAssets has
        // finished.
        try {
            loadingImage = Image.createImage("/res/UI/loading.png");
            cursorImage = Image.createImage("/res/UI/cursor.png");
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    public static String loadLog = "";

    /**
     * Reads up to 512 lines from obj.lang through Launcher.readLines, whose return value bounds
     * the loop below.
     */
    private void loadStrings() {
        Launcher launcher = new Launcher();

        String[] lines = new String[512];
        int lineCount = launcher.readLines("/res/obj.lang", lines);
        int id = 0;
        String name = null;

        // the file holds pairs of lines: numeric user id, then object name
        for (int i = 0; i < lineCount; i += 2) {
            // When a number fails to parse, id keeps the previous pair's value (0 for the first
            // pair), so this name replaces the entry stored for that id.
            try {
                id = Integer.parseInt(lines[i]);
            } catch (Exception exception1) {
                exception1.printStackTrace();
            }

            name = lines[i + 1];
            // The key is the id as a decimal string, the same form loadWorld builds from
            // getUserID(). For example, id 12 is stored under "12".
            objNames.put(id + "", name);
        }

    }

    /**
     * Loads an M3G file, takes the first World among its root objects and registers each direct
     * child that is a Mesh, SkinnedMesh or Group under its name from objNames. Nested children are
     * not visited. Children with no name, or with a name already stored, are skipped.
     */
    private void loadWorld(String worldName) {
        Object3D[] wobjects = null;
        try {
            wobjects = Loader.load(worldName);
        } catch (Exception exception1) {
            exception1.printStackTrace();
        }

        // Held as a Group because only getChildCount and getChild are needed, and World extends
        // Group.
        Group world = null;
        for (int i1 = 0; i1 < wobjects.length; i1++) {
            if (wobjects[i1] instanceof World) {
                world = (World)wobjects[i1];
                break;
            }
        }

        String objName = null;
        Object3D obj = null;

        for (int i = 0; i < world.getChildCount(); i++) {
            if (world.getChild(i) instanceof Mesh
                || world.getChild(i) instanceof Group
                || world.getChild(i) instanceof SkinnedMesh) {
                obj = world.getChild(i);
                objName = (String)objNames.get(obj.getUserID() + "");

                // A name already present keeps its first object, so files loaded earlier take
                // precedence.
                if (objName != null && meshes.get(objName) == null) {
                    meshes.put(objName, obj);
                }
            }
        }
    }

    /**
     * Gives each unit that has a roleName the SkinnedMesh stored under that name. Units with the
     * same role get the same object, and a name missing from roles sets the model to null. Units
     * whose roleName is null keep their model.
     */
    private void bindRoleMeshes() {
        for (Enumeration actors = gameState.units(); actors.hasMoreElements();) {
            Unit actor = (Unit)actors.nextElement();
            // A failed cast for one unit is printed, and the loop goes on with the next unit.
            try {
                if (actor.roleName != null)
                    actor.model = (SkinnedMesh)roles.get(actor.roleName);
            } catch (Exception exception1) {
                exception1.printStackTrace();
            }
        }

    }

    /**
     * Loads /res/<name>.m3g, takes its first World and stores its first direct SkinnedMesh child
     * under name, then stops. A world with no such child stores nothing.
     */
    private void loadRole(String name) {
        Object3D[] objects = null;
        try {
            objects = Loader.load("/res/" + name + ".m3g");
        } catch (Exception exception1) {
            exception1.printStackTrace();
        }

        Group mesh = null;
        for (int i3 = 0; i3 < objects.length; i3++) {
            if (objects[i3] instanceof World) {
                mesh = (World)objects[i3];
                break;
            }
        }

        Object3D role = null;

        for (int i = 0; i < mesh.getChildCount(); i++) {
            if (mesh.getChild(i) instanceof SkinnedMesh) {
                role = mesh.getChild(i);
                roles.put(name, role);
                return;
            }
        }
    }

    /**
     * Returns null for a name loadWorld never stored. Callers cast the result to Mesh, Group or
     * SkinnedMesh according to the name they ask for.
     */
    private Object findMesh(String name) {
        return meshes.get(name);
    }

    /**
     * Returns null for an unknown key.
     */
    public final Texture2D getTexture(String name) {
        return (Texture2D)textures.get(name);
    }

    /**
     * Sets fields only; no resource is read here. The Hashtables must exist before loadAssets,
     * which fills them.
     */
    private GameCanvas() {
        // This font's height drives the layout of every TextLabel and list.
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        timeScale = 1.0F;

        terrainRenderer = null;
        gameState = GameState.getInstance();
        textures = new Hashtable();
        meshes = new Hashtable();
        roles = new Hashtable();
        objNames = new Hashtable();
        bombEffect = null;
        frame = 0;
        // Reused by drawProp for every prop, so no Transform is allocated per prop.
        tempTransform = new Transform();

        loadingImage = null;
        cursorImage = null;
        dialog = null;
        stageMenu = null;
        backdrop = null;
        infoList = null;
        helpList = null;
        confirmLabel = null;
        minimapMesh = null;

        mapFrame = 0;
        cursorFrame = 0;
        bgOffsetB = 0;
        bgOffsetA = 0;
        titleLabel = null;
        titleFrame = 0;
        bloodOffset = 0;
        hintBob = 0;
        hintStep = 1;
    }

    /**
     * Returns the instance created at class initialization.
     */
    public static GameCanvas getInstance() {
        return instance;
    }

    /**
     * Draws the loading screen scaled against GameState.resourceLoadFrames. It is the same as
     * drawLevelLoading except for the total used. The spinner is shown only below 98% of the total. Progress above
     * the total is clamped, so the label never passes 100%.
     */
    private void drawResourceLoading(Graphics g) {
        g.setClip(clipX, clipY, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(clipX, clipY, screenWidth, screenHeight);

        // The loading image is placed 27 pixels left of and 33 pixels above the screen centre,
        // with its whole width and height as the source area.
        SpriteDraw.draw(g, loadingImage, screenWidth / 2 - 27,
                        screenHeight / 2 - 33, 0, 0,
                        loadingImage.getWidth(),
                        loadingImage.getHeight());
        // For example, with resourceLoadFrames 50, 98 * 50 / 100 is 49, so the spinner hides once
        // progress reaches 49. The multiplication comes first to avoid integer rounding down to 0.
        if (gameState.loadTimer < (98 * GameState.resourceLoadFrames / 100)) {
            // cursorImage is a strip of eight equal frames. cursorFrame & 7 picks one and advances
            // on each draw; for example, a 160-pixel strip gives 20-pixel frames, and cursorFrame
            // 10 draws from source x 40.
            SpriteDraw.draw(
                g, cursorImage, screenWidth / 2 - 19,
                screenHeight / 2 - 25, (cursorFrame++ & 7)
                                * (cursorImage.getWidth() >> 3),
                0, cursorImage.getWidth() >> 3,
                cursorImage.getHeight());
        }
        g.setColor(0x555555);
        g.setClip(clipX, clipY, screenWidth, screenHeight);
        // The clamp writes back into gameState.loadTimer, so any later reader of that field also
        // sees the capped value.
        if (gameState.loadTimer > GameState.resourceLoadFrames) {
            gameState.loadTimer = GameState.resourceLoadFrames;
        }

        // Integer percent. For example, progress 25 of 40 shows 62%. resourceLoadFrames must not
        // be 0.
        g.drawString(gameState.texts.loadGame + "  "
                        + (gameState.loadTimer * 100
                                        / GameState.resourceLoadFrames)
                        + "%",
                        centerX, screenHeight - 65,
                        17);
    }

    /**
     * Adds one to frameCount per call; together with drawProp's increments, this counts the model
     * draws made since drawGame reset it. The transform is computed before actor.update(), so the
     * model is placed where the unit was before this frame's update.
     */
    private void drawActor(Unit actor) {
        gameState.frameCount++;
        Transform transform =
            TransformUtil.actorTransform(actor);
        actor.update();

        // A hidden actor in its idle animation is drawn only on odd deathTimer values, which makes
        // it blink. The player is always drawn. The counter runs down to 0 and stays there, which
        // leaves a non-player hidden actor invisible.
        if (actor.dead && actor.frame == actor.lastFrame) {
            // blink while hidden; the player stays visible
            if (actor.deathTimer % 2 != 0 || actor == gameState.player) {
                graphics3D.render(actor.model, transform);
            }
            if (--actor.deathTimer <= 0) {
                actor.deathTimer = 0;
            }
        } else {
            graphics3D.render(actor.model, transform);
        }
        // The shadow and overlay markers use the effect meshes named by pieceById(-2) and
        // pieceById(-3). They are placed at the actor's x and y with z 0, rotated 90 degrees about
        // X, and are never drawn for hidden actors.
        if ((actor.chasing || actor.sighted) && !actor.dead) {
            // New Transforms are built for each marker rather than reusing tempTransform.
            Mesh mesh1 = (Mesh)findMesh(
                            gameState.pieceById(-2).kind);
            Transform transform1 = new Transform();
            transform1.postTranslate(actor.fineX, actor.fineY, 0.0F);
            transform1.postRotate(90.0F, 1.0F, 0.0F, 0.0F);
            graphics3D.render(mesh1, transform1);
        }

        // Both markers can appear at once when the unit is chasing or sighted and also near a
        // piece.
        if (actor.nearPiece && !actor.dead) {
            Mesh mesh2 = (Mesh)findMesh(
                            gameState.pieceById(-3).kind);
            Transform t = new Transform();
            t.postTranslate(actor.fineX, actor.fineY, 0.0F);
            t.postRotate(90F, 1.0F, 0.0F, 0.0F);
            graphics3D.render(mesh2, t);
        }
    }

    /**
     * Draws a visible prop's model, then plays any pending burst. The burst block sits outside the
     * visible check, so an invisible prop with frames left still shows its burst. The model is
     * translated to the prop's position, turned 90 degrees about X, then turned facing * 90 / 1024
     * degrees about Y; 1024 facing units make a quarter turn, so facing 2048 gives 180 degrees.
     */
    private void drawProp(Piece prop) {
        if (prop.visible) {
            gameState.frameCount++;
            tempTransform.setIdentity();
            tempTransform.postTranslate(prop.fineX,
                                    prop.fineY, prop.fineZ);
            tempTransform.postRotate(
                90.0F, 1.0F, 0.0F, 0.0F);
            tempTransform.postRotate(
                prop.facing * 90 / 1024, 0.0F,
                1.0F, 0.0F);

            // C4 props return from inside this branch, so they never reach the burst block below.
            if (prop.kind.equals("C4")) {
                Group group1 = (Group)findMesh("C4_2");
                Group group2 = (Group)findMesh("C4_2");
                Transform transform = null;

                // while the player runs animations 8, 9, 13 or 14 the C4 follows the player
                if (gameState.player.pose != 8
                    && gameState.player.pose != 9
                    && gameState.player.pose != 13
                    && gameState.player.pose != 14) {
                    transform = tempTransform;
                } else {
                    // The animation time is measured from the start of the player's current
                    // animation. Past getLength() the group keeps its last animated pose.
                    int animTime = gameState.player.frame
                             - gameState.player.poseStart[gameState.player.pose];
                    if (animTime < gameState.player.getLength()) {
                        group1.animate(animTime);
                        group2.animate(animTime);
                    }
                    // In these poses the C4 uses the player's own transform instead of
                    // tempTransform, so its placement comes from the player.
                    transform = TransformUtil
                                   .actorTransform(gameState.player);
                }
                // Chooses group2 on even frame values and group1 on odd ones; both are fetched
                // under the name C4_2.
                if (frame % 2 == 0) {
                    graphics3D.render(group2,
                                    transform);
                    return;
                }
                graphics3D.render(group1,
                                transform);
                return;
            }
            // Other props render the mesh stored under their kind. Nothing is drawn when no mesh
            // has that name.
            Mesh mesh = null;
            if ((mesh = (Mesh)findMesh(
                                prop.kind)) != null) {
                graphics3D.render(
                    mesh, tempTransform);
            }
        }
        // Plays the shared burst effect from pieceById(-5) for ten steps, one per drawn frame. For
        // example, frames 10 gives frame 0 before the += 71 and 71 when animated. Frames 1 gives
        // 639 then 710. The reset above 716 only applies when frames starts above 10. The burst
        // texture is set on the shared effect mesh, so every prop's burst uses whatever texKey was
        // set last.
        if (prop.frames > 0) {
            gameState.frameCount++;
            Texture2D texture = null;

            Piece effect = gameState.pieceById(-5);
            effect.place(prop.tileX, prop.tileY, 0);
            texture = getTexture(effect.texKey);

            Mesh meshP = (SkinnedMesh)findMesh(
                                         effect.kind);
            meshP.getAppearance(0).setTexture(0,
                            texture);
            // The effect frame is recomputed from the remaining count on each call, so its
            // previous value is not carried over.
            effect.frame = 71 * (10 - prop.frames);

            if (effect.frame > 716) {
                prop.frames = 0;
                effect.frame = 0;
            }
            Transform t = new Transform();
            t.postTranslate(prop.fineX, prop.fineY, 0F);
            t.postRotate(90F, 1.0F, 0.0F, 0.0F);
            effect.frame += 71;
            meshP.animate(effect.frame);
            graphics3D.render(meshP, t);
            // Uses one step per call; when frames reaches 0, this block stops running for the
            // prop.
            prop.frames--;
        }
    }

    /**
     * Levels 0-2 use texture "1", 3-5 use "2" and 6-8 use "3"; any other level keeps the previous
     * currentTexture. The texture goes on both the shared appearance and the N_2 role mesh. The
     * height map loads before the buffers are released and rebuilt, and bindRoleMeshes rebinds
     * unit models to the current roles.
     */
    public final void refreshStage() {
        switch (gameState.level) {
        case 0:
        case 1:
        case 2:
            currentTexture = (Texture2D)textures.get("1");
            break;

        case 3:
        case 4:
        case 5:
            currentTexture = (Texture2D)textures.get("2");
            break;

        case 6:
        case 7:
        case 8:
            currentTexture = (Texture2D)textures.get("3");
            break;
        }
        appearance.setTexture(0, currentTexture);
        SkinnedMesh mesh;
        // Skipped when N_2 never loaded.
        if ((mesh = (SkinnedMesh)roles.get("N_2")) != null) {
            Appearance appearance1 = mesh.getAppearance(0);
            appearance1.setTexture(0, currentTexture);
        }
        terrainRenderer.loadHeightMap();
        bindRoleMeshes();
        // A failure while releasing or rebuilding is printed. The stage texture and unit models
        // set above stay in place.
        try {
            terrainRenderer.releaseBuffers();
            terrainRenderer.rebuildBuffers();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * UI images loaded by loadAssets and used by the HUD and menus. Each stays null if its load
     * threw.
     */
    public Image c4Image;
    public Image numberImage;
    public Image starImage;
    public Image keyImage;
    public Image bloodImage;
    public Image bloodImage2;
    public Image slotImage;
    public Image buttonImage;
    public Image arrowImage;
    public Image levelSelectBackground;
    public Image barImage;
    public Image mainMenuBackground;
    public Image mapImage;
    public Image gameMenuBackground;
    /**
     * Loaded by loadLoadingImages, not by loadAssets.
     */
    public Image loadingImage;
    public Image cursorImage;
    /**
     * One field shared by all four backdrop screens, so whichever loader ran last decides what
     * drawBackdropA to drawBackdropD show.
     */
    public Image backdrop;
    public Image scrollImage;
    /**
     * Created by showDialog. closeExternalScreen closes and drops it; returnToMenu closes it but
     * keeps the reference.
     */
    public Dialog dialog;
    public TextLabel stageMenu;
    public MenuList infoList;
    public Image titleImage;
    public MenuList helpList;
    public TextLabel confirmLabel;
    public Mesh minimapMesh;
    /**
     * Counts drawGame calls; drawProp uses its parity to pick the C4 group.
     */
    public int frame;
    public Transform tempTransform;
    /**
     * Advances once per drawMapScreen call; its low bits drive the blinking map markers.
     */
    public int mapFrame;
    /**
     * Advances once per spinner draw on either loading screen.
     */
    public int cursorFrame;
    /**
     * Scroll position of the main menu background, from 0 up to its width.
     */
    public int bgOffsetB;
    /**
     * Scroll position shared by the settings, info, help and level select backgrounds, so moving
     * between these screens continues from the same offset.
     */
    public int bgOffsetA;
    /**
     * Advances once per drawTitle call to blink the hint label.
     */
    public int titleFrame;
    /**
     * Horizontal scroll of the HUD health strip in pixels, running from 0 down to minus the strip
     * width.
     */
    public int bloodOffset;
    public int hintBob;
    public int hintStep;

    public final void showDialog() {
        dialog = new Dialog();
    }

    /**
     * dialog must be non-null here. The reference is cleared, so a later showDialog starts a new
     * one.
     */
    public final void closeExternalScreen() {
        dialog.close();
        dialog = null;
    }

    /**
     * Called from render when screen is 20. After the switch to screen 3, the next frame draws the
     * main menu.
     */
    private void returnToMenu() {
        dialog.close();
        gameState.screen = 3;
    }

    /**
     * Draws up to two soft-key buttons along the bottom and fills their progress cells.
     * buttonImage holds both buttons side by side: the left half for the left key and the right
     * half for the right key. slotImage is a grid four cells wide and two high; the top row serves
     * the left key through confirmTimer and the bottom row serves the right key through backTimer.
     */
    private void drawButtons(Graphics g, boolean left,
                    boolean right, String leftText,
                    String rightText) {
        g.setClip(clipX, clipY, screenWidth, screenHeight);
        if (left) {
            SpriteDraw.draw(g, buttonImage, 2,
                            screenHeight - 45, 0, 0,
                            buttonImage.getWidth() >> 1,
                            buttonImage.getHeight());
        }
        if (right) {
            SpriteDraw.draw(
                g, buttonImage, screenWidth - 38,
                screenHeight - 45,
                buttonImage.getWidth() >> 1, 0,
                buttonImage.getWidth() >> 1,
                buttonImage.getHeight());
        }
        if (left) {
            g.setClip(clipX, clipY, screenWidth, screenHeight);
            g.setColor(0x737373);
            g.setFont(Font.getDefaultFont());
            // Anchor 20 is top-left, so the left label starts 44 pixels from the left edge.
            g.drawString(leftText, 44, screenHeight - 42, 20);

            // Every cell is drawn at the same spot, so they overlap, and confirmTimer picks which
            // of the four appear. Values 1 to 4 add cells from the right (3, then 2, 1, 0); 5 to 7
            // remove them from the right again, leaving only cell 0 at 7. For example, a
            // 64-pixel-wide slotImage has 16-pixel cells, and value 2 draws source x 32 and 48.
            // Any other value draws no cell.
            int slotY = screenHeight - 41;
            switch (gameState.confirmTimer) {
            case 0:
            default:
                break;

            case 1:
                SpriteDraw.draw(g, slotImage, 6, slotY, (slotImage.getWidth() >> 2) * 3, 0,
                                slotImage.getWidth() >> 2, slotImage.getHeight() >> 1);
                break;

            case 2:
                SpriteDraw.draw(g, slotImage, 6, slotY, slotImage.getWidth() >> 2 << 1, 0,
                                slotImage.getWidth() >> 2, slotImage.getHeight() >> 1);
                SpriteDraw.draw(g, slotImage, 6, slotY, (slotImage.getWidth() >> 2) * 3, 0,
                                slotImage.getWidth() >> 2, slotImage.getHeight() >> 1);
                break;

            case 3:
                SpriteDraw.draw(g, slotImage, 6, slotY, slotImage.getWidth() >> 2, 0,
                                slotImage.getWidth() >> 2, slotImage.getHeight() >> 1);
                SpriteDraw.draw(g, slotImage, 6, slotY, slotImage.getWidth() >> 2 << 1, 0,
                                slotImage.getWidth() >> 2, slotImage.getHeight() >> 1);
                SpriteDraw.draw(g, slotImage, 6, slotY, (slotImage.getWidth() >> 2) * 3, 0,
                                slotImage.getWidth() >> 2, slotImage.getHeight() >> 1);
                break;

            case 4:
                SpriteDraw.draw(g, slotImage, 6, slotY, 0, 0,
                                slotImage.getWidth() >> 2, slotImage.getHeight() >> 1);
                SpriteDraw.draw(g, slotImage, 6, slotY, slotImage.getWidth() >> 2, 0,
                                slotImage.getWidth() >> 2, slotImage.getHeight() >> 1);
                SpriteDraw.draw(g, slotImage, 6, slotY, slotImage.getWidth() >> 2 << 1, 0,
                                slotImage.getWidth() >> 2, slotImage.getHeight() >> 1);
                SpriteDraw.draw(g, slotImage, 6, slotY, (slotImage.getWidth() >> 2) * 3, 0,
                                slotImage.getWidth() >> 2, slotImage.getHeight() >> 1);
                break;

            case 5:
                SpriteDraw.draw(g, slotImage, 6, slotY, 0, 0,
                                slotImage.getWidth() >> 2, slotImage.getHeight() >> 1);
                SpriteDraw.draw(g, slotImage, 6, slotY, slotImage.getWidth() >> 2, 0,
                                slotImage.getWidth() >> 2, slotImage.getHeight() >> 1);
                SpriteDraw.draw(g, slotImage, 6, slotY, slotImage.getWidth() >> 2 << 1, 0,
                                slotImage.getWidth() >> 2, slotImage.getHeight() >> 1);
                break;

            case 6:
                SpriteDraw.draw(g, slotImage, 6, slotY, 0, 0,
                                slotImage.getWidth() >> 2, slotImage.getHeight() >> 1);
                SpriteDraw.draw(g, slotImage, 6, slotY, slotImage.getWidth() >> 2, 0,
                                slotImage.getWidth() >> 2, slotImage.getHeight() >> 1);
                break;

            case 7:
                SpriteDraw.draw(g, slotImage, 6, slotY, 0, 0,
                                slotImage.getWidth() >> 2, slotImage.getHeight() >> 1);
                break;
            }
        }
        if (right) {
            g.setClip(clipX, clipY, screenWidth, screenHeight);
            g.setColor(0x737373);
            g.setFont(Font.getDefaultFont());
            // Anchor 24 is top-right, so the right label ends 42 pixels from the right edge.
            g.drawString(rightText, screenWidth - 42,
                            screenHeight - 25, 24);

            int slotX = screenWidth - 36;
            int slotY = screenHeight - 41;
            // Same cell pattern as the left key, taken from the bottom row of slotImage at x
            // screenWidth - 36. Each case returns, which ends the method, since this is its last
            // step.
            switch (gameState.backTimer) {
            case 0:
            default:
                return;

            case 1:
                SpriteDraw.draw(g, slotImage, slotX, slotY, (slotImage.getWidth() >> 2) * 3,
                                slotImage.getHeight() >> 1,
                                slotImage.getWidth() >> 2, slotImage.getHeight() >> 1);
                return;

            case 2:
                SpriteDraw.draw(g, slotImage, slotX, slotY, slotImage.getWidth() >> 2 << 1,
                                slotImage.getHeight() >> 1,
                                slotImage.getWidth() >> 2, slotImage.getHeight() >> 1);
                SpriteDraw.draw(g, slotImage, slotX, slotY, (slotImage.getWidth() >> 2) * 3,
                                slotImage.getHeight() >> 1,
                                slotImage.getWidth() >> 2, slotImage.getHeight() >> 1);
                return;

            case 3:
                SpriteDraw.draw(g, slotImage, slotX, slotY, slotImage.getWidth() >> 2,
                                slotImage.getHeight() >> 1,
                                slotImage.getWidth() >> 2, slotImage.getHeight() >> 1);
                SpriteDraw.draw(g, slotImage, slotX, slotY, slotImage.getWidth() >> 2 << 1,
                                slotImage.getHeight() >> 1,
                                slotImage.getWidth() >> 2, slotImage.getHeight() >> 1);
                SpriteDraw.draw(g, slotImage, slotX, slotY, (slotImage.getWidth() >> 2) * 3,
                                slotImage.getHeight() >> 1,
                                slotImage.getWidth() >> 2, slotImage.getHeight() >> 1);
                return;

            case 4:
                SpriteDraw.draw(g, slotImage, slotX, slotY, 0,
                                slotImage.getHeight() >> 1,
                                slotImage.getWidth() >> 2, slotImage.getHeight() >> 1);
                SpriteDraw.draw(g, slotImage, slotX, slotY, slotImage.getWidth() >> 2,
                                slotImage.getHeight() >> 1,
                                slotImage.getWidth() >> 2, slotImage.getHeight() >> 1);
                SpriteDraw.draw(g, slotImage, slotX, slotY, slotImage.getWidth() >> 2 << 1,
                                slotImage.getHeight() >> 1,
                                slotImage.getWidth() >> 2, slotImage.getHeight() >> 1);
                SpriteDraw.draw(g, slotImage, slotX, slotY, (slotImage.getWidth() >> 2) * 3,
                                slotImage.getHeight() >> 1,
                                slotImage.getWidth() >> 2, slotImage.getHeight() >> 1);
                return;

            case 5:
                SpriteDraw.draw(g, slotImage, slotX, slotY, 0,
                                slotImage.getHeight() >> 1,
                                slotImage.getWidth() >> 2, slotImage.getHeight() >> 1);
                SpriteDraw.draw(g, slotImage, slotX, slotY, slotImage.getWidth() >> 2,
                                slotImage.getHeight() >> 1,
                                slotImage.getWidth() >> 2, slotImage.getHeight() >> 1);
                SpriteDraw.draw(g, slotImage, slotX, slotY, slotImage.getWidth() >> 2 << 1,
                                slotImage.getHeight() >> 1,
                                slotImage.getWidth() >> 2, slotImage.getHeight() >> 1);
                return;

            case 6:
                SpriteDraw.draw(g, slotImage, slotX, slotY, 0,
                                slotImage.getHeight() >> 1,
                                slotImage.getWidth() >> 2, slotImage.getHeight() >> 1);
                SpriteDraw.draw(g, slotImage, slotX, slotY, slotImage.getWidth() >> 2,
                                slotImage.getHeight() >> 1,
                                slotImage.getWidth() >> 2, slotImage.getHeight() >> 1);
                return;

            case 7:
                SpriteDraw.draw(g, slotImage, slotX, slotY, 0,
                                slotImage.getHeight() >> 1,
                                slotImage.getWidth() >> 2, slotImage.getHeight() >> 1);
                break;
            }
        }
    }

    /**
     * Picks the text by whether the current level is the last entry of unlockedLevels.
     * drawMissionComplete draws stageMenu, so this must run before that screen shows.
     */
    public final void showStageMenu() {
        if (gameState.level == gameState.unlockedLevels.length - 1) {
            stageMenu = new TextLabel(gameState.texts.allTasksDone,
                            30, screenHeight - 85, screenWidth - 60,
                            GameCanvas.getInstance().font.getHeight(), 20,
                            GameCanvas.getInstance().font);
        } else {
            stageMenu = new TextLabel(gameState.texts.nextPrompt,
                            30, screenHeight - 85, screenWidth - 60,
                            GameCanvas.getInstance().font.getHeight(), 20,
                            GameCanvas.getInstance().font);
        }
        stageMenu.setStyle((byte)3, 0xeeeeee, -1, 0);
    }

    /**
     * Only drops stageMenu; no 3D data is released.
     */
    public final void unloadLevel() {
        stageMenu = null;
    }

    /**
     * Only row 0, sound, gets a highlight, matching the single row drawn here. The yes and no
     * labels are first drawn grey, then the current choice is drawn again in green over its grey
     * copy.
     */
    private void drawSettings(Graphics g) {
        g.setClip(clipX, clipY, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(clipX, clipY, screenWidth, screenHeight);
        SpriteDraw.draw(g, 0x54acd5, 0, 9, 9,
                        gameState.texts.settingsLabel, 20);
        // Two copies of the strip sit side by side at bgOffsetA - width and bgOffsetA. This keeps
        // the band covered while the offset runs from 0 to width - 1 and then wraps to 0.
        g.drawImage(scrollImage, bgOffsetA
                                        - scrollImage.getWidth(),
                        40, 20);
        g.drawImage(scrollImage, bgOffsetA, 40, 20);
        bgOffsetA++;
        if (bgOffsetA == scrollImage.getWidth()) {
            bgOffsetA = 0;
        }
        g.setClip(clipX, clipY, screenWidth, screenHeight);
        g.setColor(0);
        // A black strip is drawn under the bottom bar, then the bar image from y 158.
        g.fillRect(0, 166, screenWidth, 12);
        g.drawImage(barImage, 0, 158, 20);
        g.setClip(clipX, clipY, screenWidth, screenHeight);
        g.setColor(0);

        switch (gameState.settingsIndex) {
        case 0:
            g.fillRect(0, 74, 196, 19);
            break;
        }

        g.setColor(0x54acd5);
        g.drawString(gameState.texts.soundLabel, centerX, 74, 17);
        g.setColor(0x777777);
        g.drawString(gameState.texts.yesLabel,
                        centerX - 40, 94, 20);
        g.drawString(gameState.texts.noLabel,
                        centerX + 40, 94, 24);
        g.setColor(0x73d958);

        if (gameState.soundEnabled) {
            g.drawString(gameState.texts.yesLabel,
                            centerX - 40, 94, 20);
        } else {
            g.drawString(gameState.texts.noLabel,
                            centerX + 40, 94, 24);
        }
        // Only the right key, labelled back, is shown.
        drawButtons(g, false, true, null,
                        gameState.texts.backLabel);
    }

    /**
     * Loads screen1.png into the shared backdrop. Clearing it first means a failed load leaves it
     * null.
     */
    public final void loadScreen1() {
        backdrop = null;
        try {
            backdrop = Image.createImage("/res/UI/screen1.png");
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    public final void releaseBackdropA() {
        backdrop = null;
    }

    /**
     * Centres the backdrop on a white screen with anchor 3, which is horizontal plus vertical
     * centre.
     */
    private void drawBackdropA(Graphics g) {
        g.setClip(clipX, clipY, screenWidth, screenHeight);
        g.setColor(0xffffff);
        g.fillRect(clipX, clipY, screenWidth, screenHeight);
        g.drawImage(backdrop, centerX, centerY, 3);
    }

    public final void releaseBackdropB() {
        backdrop = null;
    }

    /**
     * Same drawing as drawBackdropA, over the same shared backdrop field.
     */
    private void drawBackdropB(Graphics g) {
        g.setClip(clipX, clipY, screenWidth, screenHeight);
        g.setColor(0xffffff);
        g.fillRect(clipX, clipY, screenWidth, screenHeight);
        g.drawImage(backdrop, centerX, centerY, 3);
    }

    /**
     * Loads hi.png into the shared backdrop; a failed load leaves it null.
     */
    public final void loadBackdropC() {
        backdrop = null;
        try {
            backdrop = Image.createImage("/res/UI/hi.png");
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    public final void releaseBackdropC() {
        backdrop = null;
    }

    /**
     * Same white-background drawing as drawBackdropA.
     */
    private void drawBackdropC(Graphics g) {
        g.setClip(clipX, clipY, screenWidth, screenHeight);
        g.setColor(0xffffff);
        g.fillRect(clipX, clipY, screenWidth, screenHeight);
        g.drawImage(backdrop, centerX, centerY, 3);
    }

    /**
     * Loads i4game.png into the shared backdrop; a failed load leaves it null.
     */
    public final void loadBackdropD() {
        backdrop = null;
        try {
            backdrop = Image.createImage(
                                        "/res/UI/i4game.png");
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    public final void releaseBackdropD() {
        backdrop = null;
    }

    /**
     * The only backdrop screen drawn on black.
     */
    private void drawBackdropD(Graphics g) {
        g.setClip(clipX, clipY, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(clipX, clipY, screenWidth, screenHeight);
        g.drawImage(backdrop, centerX, centerY, 3);
    }

    /**
     * The text label is given (screenHeight - 2 * marginY) / font height as its sixth argument;
     * 208 - 110 = 98, so a 13-pixel font gives 7. infoLastPage counts six list items per page: 12
     * items give 1, 13 give 2, and 0 items give -1.
     */
    public final void initInfo() {
        infoList = new MenuList();
        infoList.color = 0x54acd5;
        infoList.x = centerX;
        infoList.marginX = 26;
        infoList.marginY = 55;
        gameState.infoText = new TextLabel(gameState.texts.credits,
                                        infoList.marginX,
                                        infoList.marginY,
                                        screenWidth
                                                        - (infoList.marginX * 2),
                                        GameCanvas.getInstance().font.getHeight(),
                                        (screenHeight
                                                        - (2 * infoList.marginY))
                                                                        / GameCanvas.getInstance().font.getHeight(),
                                        GameCanvas.getInstance().font);
        gameState.infoText.setStyle((byte)3, 0x54acd5, -1,
                        0);
        gameState.infoPage = 0;
        if (infoList.items.size() % 6 == 0) {
            gameState.infoLastPage = infoList.items.size() / 6 - 1;
        } else {
            gameState.infoLastPage = infoList.items.size() / 6;
        }
    }

    /**
     * infoList must not be null here. drawInfo cannot run after this until initInfo is called
     * again.
     */
    public final void closeInfo() {
        infoList.clear();
        infoList = null;
    }

    /**
     * The page counter comes from infoText's own page and pageCount, while the list window comes
     * from infoPage. startIndex is infoPage * 6 and endIndex six more, so page 1 covers 6 to 12.
     */
    private void drawInfo(Graphics g) {
        g.setClip(clipX, clipY, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(clipX, clipY, screenWidth, screenHeight);
        SpriteDraw.draw(g, 0x54acd5, 0, 9, 9,
                        gameState.texts.infoLabel, 20);
        g.drawImage(scrollImage, bgOffsetA
                                        - scrollImage.getWidth(),
                        40, 20);
        g.drawImage(scrollImage, bgOffsetA, 40, 20);
        bgOffsetA++;
        if (bgOffsetA == scrollImage.getWidth()) {
            bgOffsetA = 0;
        }
        g.setClip(clipX, clipY, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, 166, screenWidth, 12);
        g.drawImage(barImage, 0, 158, 20);
        g.setClip(clipX, clipY, screenWidth, screenHeight);
        g.setColor(0x54acd5);
        g.drawString((gameState.infoText.page + 1) + "/"
                                     + gameState.infoText.pageCount,
                        centerX, screenHeight - 35, 17);
        infoList.startIndex = gameState.infoPage * 6;
        infoList.endIndex = 6 + gameState.infoPage * 6;
        infoList.draw(g);
        gameState.infoText.draw(g);
        drawButtons(g, false, true, null,
                        gameState.texts.backLabel);
    }

    /**
     * Same layout as initInfo, with narrower margins and the instructions text.
     */
    public final void initHelp() {
        helpList = new MenuList();
        helpList.color = 0x54acd5;
        helpList.x = centerX;
        helpList.marginX = 20;
        helpList.marginY = 55;
        gameState.helpPage = 0;
        gameState.helpText = new TextLabel(gameState.texts.instructions,
                                        helpList.marginX,
                                        helpList.marginY,
                                        screenWidth
                                                        - (helpList.marginX
                                                                        * 2),
                                        GameCanvas.getInstance().font.getHeight(),
                                        (screenHeight
                                                        - (2 * helpList.marginY))
                                                                        / GameCanvas.getInstance().font.getHeight(),
                                        GameCanvas.getInstance().font);
        gameState.helpText.setStyle((byte)0, 0x54acd5, -1,
                        0);
        // Same six-per-page count as initInfo: 6 items give 0 and 7 give 1.
        if (helpList.items.size() % 6 == 0) {
            gameState.helpLastPage = helpList.items.size() / 6 - 1;
        } else {
            gameState.helpLastPage = helpList.items.size() / 6;
        }

    }

    /**
     * Same frame as drawInfo, using helpText, helpList and helpPage, and the same shared bgOffsetA
     * scroll.
     */
    private void drawHelp(Graphics g) {
        g.setClip(clipX, clipY, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(clipX, clipY, screenWidth, screenHeight);
        SpriteDraw.draw(g, 0x54acd5, 0, 9, 9,
                        gameState.texts.helpLabel, 20);
        g.drawImage(scrollImage, bgOffsetA
                                        - scrollImage.getWidth(),
                        40, 20);
        g.drawImage(scrollImage, bgOffsetA, 40, 20);
        bgOffsetA++;
        if (bgOffsetA == scrollImage.getWidth()) {
            bgOffsetA = 0;
        }
        g.setClip(clipX, clipY, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, 166, screenWidth, 12);
        g.drawImage(barImage, 0, 158, 20);
        g.setClip(clipX, clipY, screenWidth, screenHeight);
        g.setColor(0x54acd5);
        g.drawString((gameState.helpText.page + 1) + "/"
                                     + gameState.helpText.pageCount,
                        centerX, screenHeight - 35, 17);
        helpList.startIndex = gameState.helpPage * 6;
        helpList.endIndex = 6 + gameState.helpPage * 6;
        helpList.draw(g);
        gameState.helpText.draw(g);
        drawButtons(g, false, true, null,
                        gameState.texts.backLabel);
    }

    /**
     * Any failure building the label is printed, and confirmLabel keeps its earlier value.
     */
    public final void initExitScreen() {
        try {
            confirmLabel = new TextLabel(gameState.texts.quitQuestion,
                            20, screenHeight / 4, screenWidth - 30,
                            GameCanvas.getInstance().font.getHeight(), 20,
                            GameCanvas.getInstance().font);
            confirmLabel.setStyle((byte)3, 0xaaaaaa, -1, 0);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    public final void closeConfirm() {
        confirmLabel = null;
    }

    /**
     * initExitScreen must have set confirmLabel. Both keys are shown: ok on the left and back on
     * the right.
     */
    private void drawConfirm(Graphics g) {
        g.setClip(clipX, clipY, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(clipX, clipY, screenWidth, screenHeight);
        g.setColor(0xaaaaaa);
        confirmLabel.draw(g);
        drawButtons(g, true, true,
                        gameState.texts.okLabel,
                        gameState.texts.backLabel);
    }

    /**
     * The names are rebuilt in a fixed order on every call, and startupChoice selects which one is
     * white.
     */
    private void drawLanguageMenu(Graphics g) {
        g.setClip(clipX, clipY, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(clipX, clipY, screenWidth, screenHeight);

        String[] names = new String[5];
        names[0] = "English";
        names[1] = "Fran\u00e7ais";
        names[2] = "Italiano";
        names[3] = "Deutsch";
        names[4] = "Espa\u00f1ol";

        for (int i = 0; i < 5; i++) {
            if (i == gameState.startupChoice) {
                g.setColor(0xffffff);
            } else {
                g.setColor(0x999999);
            }
            // Rows start at a fifth of the screen height and are spaced the font height plus 5
            // apart. Exactly five language names; startupChoice outside 0 to 4 leaves all of them
            // grey.
            g.drawString(names[i], centerX, (screenHeight / 5)
                            + (i * (GameCanvas.getInstance().font.getHeight() + 5)),
                            17);
        }

    }

    /**
     * The question sits at centerY / 2, which is 52 on the default screen, anchored top-centre.
     */
    private void drawSoundConfirm(Graphics g) {
        g.setClip(clipX, clipY, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(clipX, clipY, screenWidth, screenHeight);
        g.setColor(0xaaaaaa);
        g.setFont(GameCanvas.getInstance().font);
        g.drawString(gameState.texts.soundQuestion, centerX,
                        centerY / 2, 17);
        drawButtons(g, true, true,
                        gameState.texts.confirmLabel,
                        gameState.texts.offLabel);
    }

    /**
     * Draws the frozen game scene with its hint and tip turned off, then the banner on top.
     * gameOverReady is set to 1 after the first completed draw.
     */
    private void drawGameOver(Graphics g) {
        // The flags are cleared before drawGame so the tip box and hint panel are not drawn under
        // the banner. drawGame runs in full, so the frame counter, camera easing and unit updates
        // keep advancing on this screen.
        gameState.hintShowing = false;
        gameState.tipShowing = false;
        drawGame(g);
        g.setClip(clipX, clipY, screenWidth, screenHeight);

        g.setClip(clipX, clipY, screenWidth, screenHeight);
        g.setColor(0);
        // Black bands cover the top 40 and bottom 48 pixels.
        g.fillRect(0, 0, screenWidth, 40);
        g.fillRect(0, screenHeight - 48, screenWidth, 48);

        // Banner top. With screenHeight 208, (208 - 40) / 2 - 20 is 64, so the band spans 64 to
        // 103, with lines at 63 and 104.
        int offY = (screenHeight - 40) / 2 - 20;

        g.setColor(79, 0, 45);
        g.fillRect(0, offY, screenWidth, 40);
        g.setColor(255, 0, 0);
        g.drawLine(0, offY - 1, screenWidth, offY - 1);
        g.drawLine(0, offY + 40, screenWidth, offY + 40);

        g.drawImage(barImage, 0, screenHeight - 56, 20);
        SpriteDraw.draw(g, 0xffffff, 0, 9, 9,
                        gameState.texts.gameOverLabel, 20);
        SpriteDraw.draw(g, 0xc99720, 0xffffff, centerX,
                        centerY - 30,
                        gameState.texts.gameOverLabel, 17);

        g.setColor(0xeeeeee);
        g.setFont(GameCanvas.getInstance().font);
        g.drawString(gameState.texts.newGameQuestion,
                        centerX, screenHeight - 68 - 12, 17);
        drawButtons(g, true, true,
                        gameState.texts.againLabel,
                        gameState.texts.backLabel);
        gameState.gameOverReady = 1;
    }

    /**
     * Same frame as drawGameOver in blue and green, plus stageMenu, which showStageMenu must have
     * created.
     */
    private void drawMissionComplete(Graphics g) {
        gameState.hintShowing = false;
        gameState.tipShowing = false;
        drawGame(g);
        g.setClip(clipX, clipY, screenWidth, screenHeight);

        g.setClip(clipX, clipY, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, 40);
        g.fillRect(0, screenHeight - 48, screenWidth, 48);

        int offY = (screenHeight - 40) / 2 - 20;

        g.setColor(0, 31, 41);
        g.fillRect(0, offY, screenWidth, 40);
        g.setColor(22, 230, 0);
        g.drawLine(0, offY - 1, screenWidth, offY - 1);
        g.drawLine(0, offY + 40, screenWidth, offY + 40);

        g.drawImage(barImage, 0, screenHeight - 56, 20);
        SpriteDraw.draw(g, 0xffffff, 0, 9, 9,
                        gameState.texts.taskDone, 20);
        SpriteDraw.draw(g, 0x5c8ec7, 0xffffff, centerX,
                        centerY - 30,
                        gameState.texts.missionComplete, 17);

        stageMenu.draw(g);

        // after the last level there is no next stage to offer
        if (gameState.level
            == gameState.unlockedLevels.length - 1) {
            drawButtons(g, false, true,
                            gameState.texts.resumeLabel,
                            gameState.texts.backLabel);
        } else {
            drawButtons(g, true, true,
                            gameState.texts.resumeLabel,
                            gameState.texts.backLabel);
        }

        gameState.completeReady = 1;
    }

    /**
     * Draws the tile map at 4 pixels per tile, centred, with rows flipped so that row 0 is at the
     * bottom. For example, with a 30-column map on a 176-wide screen, mapLeft is (176 - 120) >> 1
     * = 28. Tiles 0, 1, 3 and 4 are green. Tile 2 is red only where heightMap plus slope is
     * positive. It rebuilds the collision map every time it is drawn.
     */
    private void drawMapScreen(Graphics g) {
        // Shifts bind looser than minus, so this is (screenWidth - columns * 4) >> 1.
        int mapLeft = screenWidth
                                - (gameState.collisionMap[0].length
                                                                << 2)
                         >> 1;
        // With 30 rows on a 208-high screen, mapTop is (208 - 120) >> 1 = 44.
        int mapTop = screenHeight
                                 - (gameState.collisionMap.length
                                                                 << 2)
                         >> 1;
        g.setClip(clipX, clipY, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(clipX, clipY, screenWidth, screenHeight);
        g.drawImage(mapImage, centerX, centerY, 3);
        SpriteDraw.draw(g, 0xffffff, 0, 9, 9,
                        gameState.texts.mapLabel, 20);

        // The map is rebuilt before the loops read it, so the screen shows the current collision
        // values.
        GameController.getInstance().buildCollisionMap();

        for (int row = 0; row < gameState.collisionMap.length; row++) {
            for (int col = 0; col < gameState.collisionMap[row].length; col++) {
                switch (gameState.collisionMap[row][col]) {
                case 0:
                case 1:
                case 3:
                case 4:
                    g.setColor(0x386800);
                    // Row 0 lands at y screenHeight - mapTop, 164 in the 30-row example, and each
                    // later row sits 4 pixels higher.
                    g.fillRect((col << 2) + mapLeft, screenHeight
                                                               - ((row << 2) + mapTop),
                                    4, 4);
                    break;
                case 2:
                    if ((gameState.heightMap[row][col]
                                    + GameCanvas.getInstance().terrainRenderer.slopeMap[row][col])
                        > 0) {
                        g.setColor(0x590000);
                        g.fillRect((col << 2) + mapLeft, screenHeight
                                                                   - ((row << 2) + mapTop),
                                        4, 4);
                    }
                    break;
                default:
                    break;
                }
            }

        }

        // The selected-tile marker blinks on every other call and is 6 pixels square, one pixel
        // wider than a tile on each side. It is skipped only when both coordinates are -1.
        if ((mapFrame & 1) == 0) {
            if (gameState.selectedX != -1
                || gameState.selectedY != -1) {
                g.setColor(0xff00);
                g.fillRect((gameState.selectedX << 2) + mapLeft
                                                - 1,
                                screenHeight
                                                - ((gameState.selectedY << 2)
                                                                + mapTop)
                                                - 1,
                                6, 6);
            }
        }
        // Visible D_2 props are marked red on their tiles.
        for (Enumeration enumeration =
                        gameState.pieces(); enumeration
                                        .hasMoreElements();) {
            Piece prop;
            if ((prop = (Piece)enumeration
                            .nextElement()).visible
                && prop.kind.equals("D_2")) {
                g.setColor(0xff0c00);
                g.fillRect((prop.tileX << 2) + mapLeft,
                                screenHeight
                                                - ((prop.tileY << 2)
                                                                + mapTop),
                                4, 4);
            }
        }
        // Incremented before the unit loop, so the player test below sees the new value.
        mapFrame++;
        g.setClip(clipX, clipY, screenWidth, screenHeight);
        Unit actor;

        for (Enumeration enumeration1 =
                        gameState.units(); enumeration1
                                        .hasMoreElements();) {
            if ((actor = (Unit)enumeration1
                            .nextElement()) == gameState.player) {
                // Bit 1 of mapFrame shows the player dot for two calls and hides it for two.
                if ((mapFrame >> 1 & 1) == 0) {
                    g.setColor(0xfffc00);
                    g.fillRect((actor.tileX << 2) + mapLeft,
                                    screenHeight
                                                    - ((actor.tileY << 2)
                                                                    + mapTop),
                                    4, 4);
                }
            } else if (!actor.dead) {
                // Each living non-player unit gets a 2D dot plus a 3D marker drawn over the map.
                int dotX =
                    mapLeft + (actor.tileX << 2);
                int dotY = screenHeight
                                 - ((actor.tileY << 2) + mapTop);
                g.setColor(0xb4ff);
                g.fillRect(dotX, dotY, 4, 4);
                // draw the actor's marker mesh on top of the 2D map
                graphics3D.bindTarget(g, false, 0);
                // The target is bound without a depth buffer, and the Background has colour
                // clearing off, so the clear leaves the map pixels in place.
                Background background;
                (background = new Background()
                                                ).setColorClearEnable(false);
                graphics3D.clear(background);
                Transform transform;
                TransformUtil.lookAt(
                    transform = new Transform(), 0.0F, 0.0F, 1500F,
                    0.0F, 0.0F, -100F,
                    0.0F, 1.0F, 0.0F);
                float aspect = (float)screenWidth
                                / screenHeight;
                // A parallel view screenHeight * 6 units tall, 1248 on the default screen, gives 6
                // world units per pixel; the translation below relies on that scale.
                camera.setParallel(screenHeight * 6, aspect,
                                0.0F, 4096F);
                graphics3D.setCamera(camera,
                                transform);
                // Converts the dot to world units at 6 per pixel from the centre. The +2 and -2
                // move to the middle of the 4-pixel dot, and y is flipped because world y grows
                // upward. For example, a dot at x 100 on a 176-wide screen gives 6 * (100 - 88 +
                // 2) = 84.
                Transform transform1;
                (transform1 = new Transform()
                                                ).postTranslate(
                    6 * (dotX - centerX + 2),
                    6 * (GameCanvas.centerY
                                                                    - dotY - 2),
                    0.0F);
                transform1.postRotate(
                    90F, 1.0F, 0.0F, 0.0F);
                // Same facing-to-degrees rule as drawProp.
                transform1.postRotate(
                    actor.facing * 90 / 1024,
                    0.0F, 1.0F, 0.0F);
                graphics3D.render(minimapMesh, transform1);
                graphics3D.releaseTarget();
            }
        }
        g.setClip(clipX, clipY, screenWidth, screenHeight);
        g.setColor(0xaaaaaa);

        // On level 0, goalText is replaced by the goalLabel from texts, and goalString keeps its
        // text. On other levels, goalText must already be set.
        if (gameState.level == 0) {
            gameState.goalText = gameState.texts.goalLabel;
            gameState.goalText.layout();
            gameState.goalString =
                gameState.texts.goalLabel
                                .toString();
        }
        gameState.goalText.layout();
        // The goal is drawn in grey, then the label's own colour is put back.
        int savedColor = gameState.goalText.color;

        gameState.goalText.color = 0xaaaaaa;
        gameState.goalText.draw(g);
        gameState.goalText.color = savedColor;
    }

    /**
     * Pause menu with five rows, 21 pixels apart, starting at y 52. gameMenuIndex 0 to 4 redraws
     * that row over a black band in the highlight colour.
     */
    private void drawGameMenu(Graphics g) {
        // The highlight band is a fixed 176 pixels wide rather than screenWidth. Any index outside
        // 0 to 4 leaves every row white.
        g.setClip(clipX, clipY, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(clipX, clipY, screenWidth, screenHeight);

        SpriteDraw.draw(g, 0xffffff, 0, 9, 9,
                        gameState.texts.pauseLabel, 20);
        g.drawImage(gameMenuBackground, 0, 40, 20);
        g.setClip(clipX, clipY, screenWidth, screenHeight);
        g.fillRect(0, 166, screenWidth, 12);
        g.drawImage(barImage, 0, 158, 20);
        g.setClip(clipX, clipY, screenWidth, screenHeight);
        g.setColor(0xffffff);

        g.drawString(gameState.texts.continueLabel,
                        centerX, 52, 17);
        g.drawString(gameState.texts.settingsLabel,
                        centerX, 73, 17);
        g.drawString(gameState.texts.helpLabel, centerX,
                        94, 17);
        g.drawString(gameState.texts.infoLabel, centerX,
                        115, 17);
        g.drawString(gameState.texts.menuLabel, centerX,
                        136, 17);

        switch (gameState.gameMenuIndex) {
        case 0:
            g.setColor(0);
            g.fillRect(0, 52, 176, 19);
            g.setColor(0x54d5b8);
            g.drawString(gameState.texts.continueLabel,
                            centerX, 52, 17);
            break;
        case 1:
            g.setColor(0);
            g.fillRect(0, 73, 176, 19);
            g.setColor(0x54d5b8);
            g.drawString(gameState.texts.settingsLabel,
                            centerX, 73, 17);
            break;
        case 2:
            g.setColor(0);
            g.fillRect(0, 94, 176, 19);
            g.setColor(0x54d5b8);
            g.drawString(gameState.texts.helpLabel,
                            centerX, 94, 17);
            break;
        case 3:
            g.setColor(0);
            g.fillRect(0, 115, 176, 19);
            g.setColor(0x54d5b8);
            g.drawString(gameState.texts.infoLabel,
                            centerX, 115, 17);
            break;

        case 4:
            g.setColor(0);
            g.fillRect(0, 136, 176, 19);
            g.setColor(0x54d5b8);
            g.drawString(gameState.texts.menuLabel,
                            centerX, 136, 17);
            break;
        }
        drawButtons(g, true, true,
                        gameState.texts.okLabel,
                        gameState.texts.backLabel);
    }

    /**
     * Same as drawResourceLoading, but progress is measured against levelLoadFrames.
     */
    private void drawLevelLoading(Graphics g) {
        g.setClip(clipX, clipY, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(clipX, clipY, screenWidth, screenHeight);

        SpriteDraw.draw(g, loadingImage, screenWidth / 2 - 27,
                        screenHeight / 2 - 33, 0, 0,
                        loadingImage.getWidth(),
                        loadingImage.getHeight());
        if (gameState.loadTimer
            < (98 * GameState.levelLoadFrames)
            / 100) {
            SpriteDraw.draw(
                g, cursorImage, screenWidth / 2 - 19,
                screenHeight / 2 - 25, (cursorFrame++ & 7)
                                * (cursorImage.getWidth() >> 3),
                0, cursorImage.getWidth() >> 3,
                cursorImage.getHeight());
        }
        g.setColor(0x555555);
        g.setClip(clipX, clipY, screenWidth, screenHeight);
        if (gameState.loadTimer
            > GameState.levelLoadFrames) {
            gameState.loadTimer = GameState.levelLoadFrames;
        }
        g.drawString(gameState.texts.loadGame + "  "
                        + (gameState.loadTimer * 100
                                        / GameState.levelLoadFrames)
                        + "%", centerX, screenHeight - 65, 17);
    }

    /**
     * Rows are 21 pixels apart from startY. Indices 3 and 4 label different rows depending on
     * extendedMenu, and index 5 is highlighted only in the extended menu. The background strip
     * scrolls with bgOffsetB, separately from the other menus.
     */
    private void drawMainMenu(Graphics g) {
        g.setClip(clipX, clipY, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(clipX, clipY, screenWidth, screenHeight);

        SpriteDraw.draw(g, 0x2b9c80, 0, 9, 9,
                        gameState.texts.menuTitle, 20);
        g.drawImage(mainMenuBackground, bgOffsetB
                                        - mainMenuBackground.getWidth(),
                        30, 20);
        g.drawImage(mainMenuBackground, bgOffsetB, 30, 20);
        bgOffsetB++;
        if (bgOffsetB == mainMenuBackground.getWidth())
            bgOffsetB = 0;

        g.setColor(0x2b9c80);

        // the shorter menu starts lower
        int startY = 33;
        if (!extendedMenu) {
            startY += 10;
        }

        g.drawString(
            gameState.texts.startGame, centerX, startY, 17);
        g.drawString(gameState.texts.settingsLabel, centerX,
                        startY + 21, 17);
        g.drawString(gameState.texts.helpLabel, centerX,
                        startY + 21 + 21, 17);
        if (extendedMenu) {
            g.drawString(gameState.texts.moreGames,
                            centerX, startY + (21 * 3), 17);
            g.drawString(gameState.texts.infoLabel,
                            centerX, startY + (21 * 4), 17);
            g.drawString(gameState.texts.exitLabel, centerX,
                            startY + (21 * 5), 17);
        } else {
            g.drawString(
                gameState.texts.infoLabel, centerX, startY
                                + (21 * 3), 17);
            g.drawString(gameState.texts.exitLabel, centerX,
                            startY + (21 * 4), 17);
        }

        switch (gameState.mainMenuIndex) {
        case 0:
            g.setColor(0x23443d);
            g.fillRect(0, startY, screenWidth, 19);
            g.setColor(0x7aeff4);
            g.drawString(gameState.texts.startGame,
                            centerX, startY, 17);
            break;

        case 1:
            g.setColor(0x23443d);
            g.fillRect(0, startY + 21, screenWidth, 19);
            g.setColor(0x7aeff4);
            g.drawString(gameState.texts.settingsLabel,
                            centerX, startY + 21, 17);
            break;

        case 2:
            g.setColor(0x23443d);
            g.fillRect(0, startY + 21 + 21, screenWidth, 19);
            g.setColor(0x7aeff4);
            g.drawString(gameState.texts.helpLabel,
                            centerX, startY + 21 + 21, 17);
            break;

        case 3:
            g.setColor(0x23443d);
            g.fillRect(0, startY + (21 * 3), screenWidth, 19);
            g.setColor(0x7aeff4);
            if (extendedMenu) {
                g.drawString(gameState.texts.moreGames,
                                centerX, startY + (21 * 3), 17);
            } else {
                g.drawString(gameState.texts.infoLabel,
                                centerX, startY + (21 * 3), 17);
            }
            break;

        case 4:
            g.setColor(0x23443d);
            g.fillRect(0, startY + (21 * 4), screenWidth, 19);
            g.setColor(0x7aeff4);
            if (extendedMenu) {
                g.drawString(gameState.texts.infoLabel,
                                centerX, startY + (21 * 4), 17);
            } else {
                g.drawString(gameState.texts.exitLabel,
                                centerX, startY + (21 * 4), 17);
            }
            break;

        case 5:
            if (extendedMenu) {
                g.setColor(0x23443d);
                g.fillRect(0, startY + (21 * 5), screenWidth, 19);
                g.setColor(0x7aeff4);
                g.drawString(gameState.texts.exitLabel,
                                centerX, startY + (21 * 5), 17);
            }
            break;
        }

        // The bar is drawn after the rows, so it covers anything drawn from y 158 down.
        g.setClip(clipX, clipY, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, 166, screenWidth, 12);
        g.drawImage(barImage, 0, 158, 20);

        drawButtons(g, true, true,
                        gameState.texts.okLabel,
                        gameState.texts.quitLabel);
    }

    /**
     * Shows a window of up to three missions, an up arrow when earlier entries are hidden, and a
     * down arrow when later entries exist.
     */
    private void drawLevelSelect(Graphics g) {
        g.setClip(clipX, clipY, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(clipX, clipY, screenWidth, screenHeight);

        SpriteDraw.draw(g, 0x9c562b, 0, 9, 9,
                        gameState.texts.chooseTask, 20);

        g.drawImage(levelSelectBackground, bgOffsetA
                                        - levelSelectBackground.getWidth(),
                        40, 20);
        g.drawImage(levelSelectBackground, bgOffsetA, 40, 20);
        bgOffsetA++;
        if (bgOffsetA == levelSelectBackground.getWidth())
            bgOffsetA = 0;

        // Level 3 is the first level whose window starts above entry 0, since firstIndex is level
        // - 2.
        if (gameState.level >= 3) {
            SpriteDraw.draw(g, arrowImage, screenWidth / 2
                                            - 7, 39, 0, 0,
                            arrowImage.getWidth(),
                            arrowImage.getHeight() >> 1);
        }

        // Uses the bottom half of arrowImage; the up arrow above uses the top half.
        if (gameState.level
            < gameState.unlockedLevels.length - 1) {
            SpriteDraw.draw(g, arrowImage, screenWidth / 2
                                            - 7, 158, 0,
                            arrowImage.getHeight() >> 1,
                            arrowImage.getWidth(),
                            arrowImage.getHeight() >> 1);
        }
        g.setClip(clipX, clipY, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, 166, screenWidth, 12);
        g.drawImage(barImage, 0, 158, 20);
        g.setClip(clipX, clipY, screenWidth, screenHeight);

        g.setColor(0xf4e47a);
        // The level total is written as a fixed 9, independent of unlockedLevels.length.
        g.drawString(
            (gameState.level + 1)
                            + "/" + 9, screenWidth / 2, 172,
            17);
        // show up to three entries, ending with the current level
        int firstIndex = gameState.level - 2;
        // The window ends at the current level, so at most three entries are shown. For example,
        // current 5 shows 3 to 5. Current 0 shows 0 to 2, clipped to unlockedLevels.length. Rows are 40
        // pixels apart starting at y 44.
        int onScreen = gameState.unlockedLevels.length;

        if (firstIndex < 0) {
            firstIndex = 0;
        }

        if (onScreen > firstIndex + 3) {
            onScreen = firstIndex + 3;
        }

        // Unlocked entries are brown and locked ones grey. The current entry gets a dark band two
        // font lines tall and light yellow text.
        for (int i = firstIndex; i < onScreen; i++) {

            if (gameState.unlockedLevels[i])
                g.setColor(0x9c562b);
            else
                g.setColor(0x737373);

            if (i == gameState.level) {
                g.setColor(0x450e0e);
                g.fillRect(0, ((i - firstIndex) * 40)
                                                + 44,
                                screenWidth, font.getHeight() * 2);
                g.setColor(0xf4e47a);
            }

            // Each mission name must contain ":". The part before it is the first line, and the
            // text from two characters after it is the second. For example, "Task 1: Reach" gives
            // "Task 1" and "Reach".
            g.drawString(gameState.texts.missionNames[i].substring(
                            0, gameState.texts.missionNames[i]
                                        .indexOf(":")),
                            centerX - 80, ((i - firstIndex) * 40)
                                            + 44,
                            20);

            g.drawString(gameState.texts.missionNames[i].substring(
                            gameState.texts.missionNames[i]
                                        .indexOf(":") + 2), centerX - 80, (((i - firstIndex) * 40) + 44
                                            + font.getHeight()) - 2,
                            20);

        }

        drawButtons(g, true, true,
                        gameState.texts.okLabel,
                        gameState.texts.backLabel);
    }

    /**
     * The label's sixth argument is 60 / font height, which is 4 for a 15-pixel font. A failure is
     * printed and can leave titleImage null.
     */
    public final void initTitle() {
        try {
            titleLabel = new TextLabel(gameState.texts.pressCenterHint,
                                        37, screenHeight - 40, screenWidth - 50,
                                        GameCanvas.getInstance().font.getHeight(),
                                        60 / GameCanvas.getInstance().font.getHeight(),
                                        GameCanvas.getInstance().font);
            titleLabel.setStyle((byte)3, 0xddffff, 13141, 0);
            titleImage = Image.createImage("/res/UI/title.png");

        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    public TextLabel titleLabel = null;

    /**
     * Drops both title objects; initTitle must run again before drawTitle.
     */
    public final void releaseTitle() {
        titleLabel = null;
        titleImage = null;
    }

    /**
     * titleFrame >> 2 & 1 shows the label for four calls and hides it for four.
     */
    private void drawTitle(Graphics g) {
        g.setClip(clipX, clipY, screenWidth, screenHeight);
        g.drawImage(titleImage, 0, 0, 20);

        if (((titleFrame >> 2) & 1) == 0) {
            titleLabel.draw(g);
        }
        titleFrame++;
    }

    /**
     * Each call advances frame, zeroes frameCount, eases the camera when enabled, and aims the
     * camera at the target unit before any 3D drawing.
     */
    private void drawGame(Graphics g) {
        frame++;
        gameState.frameCount = 0;

        // Each value moves a quarter of its gap using an arithmetic shift, which rounds down. From
        // 0 toward 10 the steps are 2, 2, 1, 1, 1, then 0 once the gap is 3, so it stops at 7.
        // Negative gaps always move at least 1, so a value above its target reaches it.
        if (gameState.cameraFollow && gameState.cameraSmooth) {
            // ease each camera value a quarter of the way to its target
            gameState.camX +=
                (gameState.tCamX - gameState.camX) >> 2;
            gameState.camY +=
                (gameState.tCamY - gameState.camY) >> 2;
            gameState.camZ +=
                (gameState.tCamZ - gameState.camZ) >> 2;
            gameState.camRotA += (gameState.tCamRotA - gameState.camRotA) >> 2;
            gameState.camRotB += (gameState.tCamRotB - gameState.camRotB) >> 2;
            gameState.camRotC += (gameState.tCamRotC - gameState.camRotC) >> 2;
            gameState.camYaw += (gameState.tCamYaw - gameState.camYaw) >> 2;
            gameState.camTilt += (gameState.tCamTilt - gameState.camTilt) >> 2;
            gameState.camRoll += (gameState.tCamRoll - gameState.camRoll) >> 2;
            gameState.camDist += (gameState.tCamDist - gameState.camDist) >> 2;
            gameState.camHeight +=
                (gameState.tCamHeight - gameState.camHeight) >> 2;

            Unit target = gameState.actorAt(
                                         gameState.cameraTarget);
            // viewX and viewY sit four tiles before the target, clamped at 0; for example, tile 2
            // gives 0.
            gameState.viewX = target.tileX - 4;
            gameState.viewX =
                gameState.viewX < 0 ? 0 : gameState.viewX;
            gameState.viewY = target.tileY - 4;
            gameState.viewY =
                gameState.viewY < 0 ? 0 : gameState.viewY;
        }
        // Looked up outside the easing branch, so the camera follows the target even when easing
        // is off.
        Unit focus = gameState.actorAt(
                                      gameState.cameraTarget);

        Transform transform = new Transform();
        // camDist 130 gives -70. Each unit below 130 moves the eye 2 further along x, so 100 gives
        // -10.
        int xOffset =
            -70 + 2 * (130 - gameState.camDist);
        // The eye is offset from the focus by camX + xOffset, camY + camHeight - 250 and camZ +
        // 130, and looks at the focus with +Z as up.
        TransformUtil.lookAt(transform, gameState.camX
                                                        + xOffset + focus.fineX,
                        gameState.camY
                                                        + gameState.camHeight
                                                        + focus.fineY - 250,
                        gameState.camZ + focus.fineZ + 130,
                        focus.fineX, focus.fineY, focus.fineZ,
                        0.0F, 0.0F, 1.0F);
        float aspect = (float)screenWidth / screenHeight;
        // A 33-degree vertical field of view, near plane 1 and far plane 4096.
        camera.setPerspective(33.0F, aspect, 1.0F, 4096.0F);
        graphics3D.setCamera(camera, transform);

        g.setClip(0, 0, screenWidth, screenHeight);
        // The finally block releases the target, so a throw during drawing still unbinds the
        // Graphics.
        try {
            graphics3D.bindTarget(g);
            graphics3D.clear(null);
            Piece prop;

            // Props and units are drawn only when their tile offset from the player lies strictly
            // between viewMin and viewMax on both axes. Layer 0 props come first, with depth
            // testing.
            if (gameState.showProps) {
                for (Enumeration enumeration =
                                gameState.pieces(); enumeration
                 .hasMoreElements();) {
                    if ((prop = (Piece)enumeration
                                .nextElement()).visible && prop.layer == 0
                        && (prop.tileX - gameState.player.tileX) < gameState.viewMaxX && (prop.tileX - gameState.player.tileX) > gameState.viewMinX
                        && (prop.tileY - gameState.player.tileY) < gameState.viewMaxY && (prop.tileY - gameState.player.tileY) > gameState.viewMinY) {
                        drawProp(prop);
                    }
                }
            }
            if (gameState.showTerrain) {
                // The terrain mesh is rebuilt only when the player changed tile. lastPlayerX and
                // lastPlayerY are updated after all depth-tested layers, so both playerMoved calls
                // this frame agree.
                if (gameState.playerMoved())
                    terrainRenderer.buildMesh();
                terrainRenderer.render(graphics3D);
            }
            Unit actor;

            for (Enumeration enumeration1 =
                            gameState.units(); enumeration1
             .hasMoreElements();) {
                if (!(actor = (Unit)enumeration1
                            .nextElement()).drawLast
                    && (actor.tileX - gameState.player.tileX) < gameState.viewMaxX && (actor.tileX - gameState.player.tileX) > gameState.viewMinX
                    && (actor.tileY - gameState.player.tileY) < gameState.viewMaxY && (actor.tileY - gameState.player.tileY) > gameState.viewMinY) {
                    drawActor(actor);
                }
            }
            // Layer 1 does not test visible here; drawProp skips the model itself but still plays
            // any burst.
            if (gameState.showProps) {
                for (Enumeration enumeration2 =
                                gameState.pieces(); enumeration2
                 .hasMoreElements();) {
                    if ((prop = (Piece)enumeration2
                                 .nextElement()).layer == 1
                        && (prop.tileX - gameState.player.tileX) < gameState.viewMaxX && (prop.tileX - gameState.player.tileX) > gameState.viewMinX
                        && (prop.tileY - gameState.player.tileY) < gameState.viewMaxY && (prop.tileY - gameState.player.tileY) > gameState.viewMinY) {
                        drawProp(prop);
                    }
                }
            }

            if (gameState.playerMoved()) {
                gameState.lastPlayerX =
                    gameState.player.tileX;
                gameState.lastPlayerY =
                    gameState.player.tileY;
            }
            // rebind without depth buffer for the layers drawn on top
            graphics3D.releaseTarget();
            // Units flagged drawLast, layer 2 props and particles follow without a depth buffer,
            // so they appear over everything drawn before.
            graphics3D.bindTarget(g, false, 0);
            for (Enumeration enumeration3 =
                            gameState.units(); enumeration3
             .hasMoreElements();) {
                if ((actor = (Unit)enumeration3
                                 .nextElement()).drawLast
                    && (actor.tileX - gameState.player.tileX) < gameState.viewMaxX && (actor.tileX - gameState.player.tileX) > gameState.viewMinX
                    && (actor.tileY - gameState.player.tileY) < gameState.viewMaxY && (actor.tileY - gameState.player.tileY) > gameState.viewMinY) {
                    drawActor(actor);
                }
            }
            if (gameState.showProps) {
                for (Enumeration enumeration4 =
                                gameState.pieces(); enumeration4
                 .hasMoreElements();) {
                    if ((prop = (Piece)enumeration4
                                 .nextElement()).visible && prop.layer == 2
                        && (prop.tileX - gameState.player.tileX) < gameState.viewMaxX && (prop.tileX - gameState.player.tileX) > gameState.viewMinX
                        && (prop.tileY - gameState.player.tileY) < gameState.viewMaxY && (prop.tileY - gameState.player.tileY) > gameState.viewMinY) {
                        drawProp(prop);
                    }
                }
            }
            // Each particle renders, and any that is no longer alive is removed from
            // gameState.particles.
            Particle p;
            for (Enumeration enumeration5 =
                            gameState.particles.elements();
             enumeration5
                             .hasMoreElements();) {
                (p = (Particle)enumeration5
                                                 .nextElement()).render(graphics3D);
                if (!p.isAlive()) {
                    gameState.particles
                    .removeElement(p);
                }
            }
        } finally {
            graphics3D.releaseTarget();
        }
        Unit player = gameState.player;
        // The box size scales with tipTimer / 128 of the full growing size, 156 by 50 on a
        // 176-wide screen. Once the tip is hidden, the box shrinks by 20 per frame until the timer
        // is clamped at 0.
        if (!gameState.tipShowing && gameState.tipTimer > 0) {
            // tip box shrinking away
            gameState.tipTimer -= 20;

            if (gameState.tipTimer < 0) {
                gameState.tipTimer = 0;
                gameState.tipShowing = false;
            }

            // Width is (screenWidth - 20) * t >> 7 and height 50 * t >> 7, centred horizontally
            // around y screenHeight - 58. For example, t 64 gives 78 by 25.
            int fx = (screenWidth - 20)
                                    * gameState.tipTimer >> 7;
            int fy = 50 * gameState.tipTimer >> 7;

            int dst_x =
                (screenWidth >> 1) - (fx >> 1);
            int dst_y = screenHeight - 58
                                    - (fy >> 1);

            g.setClip(clipX, clipY, screenWidth, screenHeight);
            g.setColor(0x152931);
            g.fillRect(clipX + dst_x, clipY + dst_y, fx, fy);

            g.setColor(0x61af9a);
            g.drawLine(clipX + dst_x, clipY + dst_y,
                            clipX + dst_x, clipY + fy
                                                           + dst_y);
            g.drawLine(clipX + dst_x, clipY + dst_y,
                            clipX + fx + dst_x, clipY + dst_y);
            g.drawLine(clipX + fx + dst_x, clipY + dst_y,
                            clipX + fx + dst_x, clipY + fy
                                                               + dst_y);
            g.drawLine(clipX + dst_x, clipY + fy
                                                           + dst_y, clipX + fx
                                                                                   + dst_x, clipY + fy + dst_y);
        }

        if (gameState.tipShowing) {
            // The sound plays only on the frame the tip starts from 0.
            if (gameState.tipTimer == 0) {
                gameState.playSound("tip");
            }
            // Grows by 25 per frame: 0, 25, 50, 75, 100, 125, then 150, which is past 128 and
            // switches to the full box.
            if (gameState.tipTimer <= 128) {
                // tip box growing
                int fx = (screenWidth - 20)
                                        * gameState.tipTimer >> 7;
                int fy = 50 * gameState.tipTimer >> 7;
                int dst_x =
                    (screenWidth >> 1) - (fx >> 1);
                int dst_y = screenHeight - 58
                                        - (fy >> 1);
                g.setClip(clipX, clipY, screenWidth, screenHeight);
                g.setColor(0x152931);
                g.fillRect(clipX + dst_x, clipY + dst_y, fx,
                                fy);
                g.setColor(0x61af9a);
                g.drawLine(clipX + dst_x, clipY + dst_y,
                                clipX + dst_x, clipY + fy
                                                               + dst_y);
                g.drawLine(clipX + dst_x, clipY + dst_y,
                                clipX + fx + dst_x, clipY
                                                                + dst_y);
                g.drawLine(clipX + fx + dst_x, clipY
                                                            + dst_y, clipX + fx
                                                                                    + dst_x, clipY + fy
                                                                                                   + dst_y);
                g.drawLine(clipX + dst_x, clipY + fy
                                                           + dst_y, clipX + fx
                                                                                   + dst_x, clipY + fy + dst_y);
                gameState.tipTimer += 25;
            } else {
                // The full box is 168 by 50 from x 4, y 122 on the default screen, with its border
                // one pixel up and to the left.
                int dst_y = screenHeight - 86;
                int fx = screenWidth - 8;
                int fy = 50;

                g.setClip(clipX, clipY, screenWidth, screenHeight);
                g.setColor(0x152931);
                g.fillRect(4, dst_y, fx, fy);
                g.setColor(0x61af9a);
                g.drawRect(3, dst_y - 1, fx, fy);

                gameState.dialog.draw(g);

                // nextMessage gets pendingText from character 18 on. For example, 25 characters
                // leave the last 7, and fewer than 18 leave null.
                if (gameState.pendingText.length() >= 18) {
                    gameState.nextMessage =
                        gameState.pendingText.substring(
                            18, gameState.pendingText.length());
                } else {
                    gameState.nextMessage = null;
                }
                SpriteDraw.draw(g, starImage,
                                screenWidth - 26,
                                screenHeight - 41 + hintBob,
                                0, starImage.getHeight() >> 1,
                                starImage.getWidth(),
                                starImage.getHeight() >> 1);

                // hintBob swings between -1 and 2. It flips direction after reaching 2 or going
                // below 0, so starting at 0 it runs 1, 2, 1, 0, -1, 0, 1.
                hintBob += hintStep;

                if (hintBob >= 2 || hintBob < 0) {
                    hintStep = -hintStep;
                }
            }
        }

        // The hint panel shows only when the tip box has fully closed and neither a dialog nor HUD
        // hiding is active.
        if (gameState.hintShowing && !gameState.tipShowing
                        && (gameState.tipTimer <= 0)
                        && !gameState.dialogOpen
                        && !gameState.hideHud) {
            g.setClip(clipX, clipY, screenWidth, screenHeight);

            // The panel is lifted 60 pixels, then lowered one line height for each line it has
            // under six. For example, 4 lines of 12 pixels give y - 36.
            gameState.hintPanel.draw(g,
                            gameState.hintPanel.x,
                            gameState.hintPanel.y
                                            - 60
                                            + (6 - gameState.hintPanel.lines.length)
                                                            * gameState.hintPanel.lineHeight);
        }

        g.setClip(clipX, clipY, screenWidth, screenHeight);
        g.setColor(0xff0000);
        // The charge icon sits 70 pixels from the right edge and 30 from the bottom.
        g.drawImage(c4Image, clipX + screenWidth - 70,
                        clipY
                                                    + screenHeight - 30,
                        20);

        // Below 10 charges (c4Count) a leading digit cell is drawn before the single digit. From 10 up the
        // number is drawn as a whole. The leading cell's height is taken from bloodImage.
        if (gameState.c4Count < 10) {
            SpriteDraw.draw(g, numberImage,
                            clipX + screenWidth - 33,
                            clipY
                                                        + screenHeight - 24, 0,
                            0, 14,
                            bloodImage.getHeight());
            g.setClip(clipX, clipY, screenWidth, screenHeight);
            SpriteDraw.draw(
                g, numberImage, gameState.c4Count, clipX
                                + screenWidth - 18,
                clipY + screenHeight - 24, 14, 20,
                0, 0, true);
        } else {
            g.setClip(clipX, clipY, screenWidth, screenHeight);
            SpriteDraw.draw(g, numberImage,
                            gameState.c4Count,
                            clipX + screenWidth - 33, clipY
                                                            + screenHeight - 24,
                            14, 20, 15, 0, true);
        }
        g.setClip(clipX, clipY, screenWidth, screenHeight);
        g.drawImage(starImage, clipX + 4, clipY
                                                        + screenHeight - 21, 20);

        // Draws one key icon per element of gameState.keys, stacked down the left edge one icon
        // height apart.
        for (int k =
                        0; k < gameState.keys.size(); k++) {
            g.drawImage(keyImage, clipX + 4, (clipY + 4)
                                                             + (k
                                                                             * keyImage.getHeight()),
                            20);
        }

        // The health area uses the top half of both images normally and the bottom half when the
        // player is near an enemy. In that case the strip also scrolls twice as fast.
        if (!player.nearEnemy) {
            SpriteDraw.draw(g, bloodImage, clipX + 21, clipY
                                                            + screenHeight - 19, 0,
                            0, bloodImage.getWidth(),
                            bloodImage.getHeight() >> 1);

            // The clip limits the strip to one image width. Two copies at bloodOffset and
            // bloodOffset + width keep the area filled as it scrolls left.
            g.setClip(clipX + 24, clipY + screenHeight - 16,
                            bloodImage2.getWidth(), bloodImage2.getHeight() >> 1);
            g.drawImage(bloodImage2, clipX + 24 + bloodOffset,
                            clipY + screenHeight - 16, 20);
            g.drawImage(bloodImage2, clipX + 24 + bloodOffset + bloodImage2.getWidth(),
                            clipY + screenHeight - 16, 20);
            // Resets when the offset passes minus the width. For example, a 40-pixel strip runs
            // from 0 to -40, and the step to -41 sets it back to 0.
            if (--bloodOffset < -bloodImage2.getWidth()) {
                bloodOffset = 0;
            }
        } else {
            SpriteDraw.draw(g, bloodImage, clipX + 21, clipY
                                            + screenHeight - 19, 0, bloodImage
                                            .getHeight() >> 1, bloodImage.getWidth(),
                            bloodImage.getHeight() >> 1);

            g.setClip(clipX + 24, clipY + screenHeight
                                                        - 16, bloodImage2
                                                        .getWidth(), bloodImage2
                                                        .getHeight() >> 1);
            // Drawing half the height higher shows the bottom half inside the same clip.
            g.drawImage(bloodImage2, clipX + 24 + bloodOffset, clipY + screenHeight - 16
                                            - (bloodImage2.getHeight() >> 1), 20);
            g.drawImage(bloodImage2, clipX + 24
                                            + bloodOffset + bloodImage2.getWidth(),
                            (clipY + screenHeight) - 16
                                                            - (bloodImage2.getHeight() >> 1),
                            20);
            bloodOffset -= 2;

            if (bloodOffset < -bloodImage2.getWidth()) {
                bloodOffset = 0;
            }
        }

        // A one-pixel red frame around the screen marks an alerted player, unless a dialog is open
        // or the HUD is hidden.
        if (player.alerted && !gameState.dialogOpen
                        && !gameState.hideHud) {
            g.setClip(clipX, clipY, screenWidth, screenHeight);
            g.setColor(0xff0000);
            g.drawRect(clipX, clipY, screenWidth - 1, screenHeight - 1);
        }
    }

    /**
     * Delegates to gameState.reset(); the cached assets here are left as they are.
     */
    public final void clearScene() {
        gameState.reset();
    }

    /**
     * Stores the scaled frame time in the static ticks field and dispatches on gameState.screen, so
     * each state number maps to exactly one screen. For example, 0 draws the game, 4 and 19 draw
     * the two loading screens, and 20 dismisses the dialog and sets the state to 3, which shows
     * the main menu on the next frame. A state value with no case draws nothing, so the previous
     * frame stays on screen.
     */
    public final void render(int timeDelta, Graphics g) {
        lastTicks = ticks;
        // Truncates toward zero, so with timeScale 1.5 a delta of 33 gives 49.
        ticks = (int)(timeDelta * timeScale);

        switch (gameState.screen) {
        case 0:
            drawGame(g);
            break;

        case 1:
            drawTitle(g);
            break;

        case 2:
            drawLevelSelect(g);
            break;

        case 3:
            drawMainMenu(g);
            break;

        case 4:
            drawLevelLoading(g);
            break;

        case 5:
            drawGameMenu(g);
            break;

        case 6:
            drawMapScreen(g);
            break;

        case 7:
            drawMissionComplete(g);
            break;

        case 8:
            drawInfo(g);
            break;

        case 9:
            drawSettings(g);
            break;

        case 10:
            drawHelp(g);
            break;

        case 11:
            drawGameOver(g);
            break;

        case 12:
            drawConfirm(g);
            break;

        case 13:
            drawSoundConfirm(g);
            break;

        case 14:
            drawBackdropA(g);
            break;

        case 15:
            drawBackdropB(g);
            break;

        case 16:
            drawBackdropC(g);
            break;

        case 17:
            drawBackdropD(g);
            break;

        case 18:
            drawLanguageMenu(g);
            break;

        case 19:
            drawResourceLoading(g);
            break;

        // dialog must be non-null whenever screen 20 is reached.
        case 20:
            returnToMenu();
            break;
        }
    }

}
