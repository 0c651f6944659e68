/*
 * Runs a full-screen tile-pushing puzzle on a single canvas. The constructor starts a background
 * thread that shows the splash screens, loads resources, and then loops to advance the game,
 * map-view and help animations. On the UI side, keyPressed and keyReleased only change shared
 * fields such as gameStatus, keyDown, dKey and isVee. paint reads those same fields and, during
 * play, builds the board in offImg before copying it to the screen. loadMap fills maps from a
 * level resource, moves and pushes update maps and the man's half-cell position, and doDispose
 * settles each pushed tile against its neighbours, with a ten-slot ring buffer for undo and
 * RecordStore records for the sound setting and level flags.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Two threads touch this object: run() owns game logic and waits with sl(), while key callbacks
 * and paint only flip or read fields, so any new state must be safe to read mid-move.
 */
public class Main extends FullCanvas implements Runnable {
	// 状态
	final static byte STATUS_MENU = 0;
	final static byte STATUS_GAME = 1;
	final static byte STATUS_SELECT = 2;
	final static byte STATUS_END = 3;
	final static byte STATUS_HELP = 4;
	final static byte STATUS_ABOUT = 5;
	final static byte STATUS_VIEW = 6;
	final static byte STATUS_LOGO = 7;
	final static byte STATUS_MBOX = 8;
	
	// 单元格宽和高
	final static int CELL_WIDTH = 16;
	final static int CELL_HEIGHT = 18;
	// 单元格原点
	final static int CELL_ORIGIN_X = 10;
	final static int CELL_ORIGIN_Y = 37;
	// 键值
	static final int KEY_LEFT = -3;
	/**
	 * Negative navigation and soft-key codes are compared directly with the raw key value, next to
	 * the Canvas.KEY_NUM digit codes, so each direction accepts both forms.
	 */
	static final int KEY_UP = -1;
	static final int KEY_RIGHT = -4;
	static final int KEY_DOWN = -2;
	static final int KEY_OK = -5;
	static final int KEY_RIGHT_SOFT = -7;
	static final int KEY_LEFT_SOFT = -6;
	// 声音
	static boolean soundon = true;
	/**
	 * Starts at STATUS_MBOX so the first paint shows the first splash image; run() then moves
	 * through LOGO to MENU.
	 */
	byte gameStatus = STATUS_MBOX; // 游戏状态
	byte map_wid = 18;
	byte map_height = 8;
	/**
	 * man_x and man_y are in half-cell units: the cell is man_x / 2 and an even value means the
	 * man stands centred on a cell. A one-cell step is two increments, with a frame painted in
	 * between, which gives the walk its in-between pose.
	 */
	byte man_x = 0;
	byte man_y = 0;
	/**
	 * Cursor for map-view mode, also in half-cell units, so it ranges over 0 to 2 * map_wid - 1
	 * horizontally.
	 */
	byte view_x = 0;
	byte view_y = 0;
	/**
	 * Facing 0 left, 1 up, 2 right, 3 down; together with man_status it selects mans[man_dir * 2 +
	 * man_status], so mans needs all eight frames.
	 */
	byte man_dir = 0;
	int man_status = 0;
	/**
	 * Indexed [column][row]; 0 is empty and any other value v is drawn with imgs[v - 1]. Game
	 * logic gives 10, 30 to 36, and 37 to 39 special handling.
	 */
	byte[][] maps = null;
	Image[] imgs = null;
	Image[] mans = null;
	/**
	 * Scroll offset in pixels, subtracted from every board coordinate in paint; set only by
	 * modifyOff or modifyView.
	 */
	int off_x = 0;
	int off_y = 0;
	boolean gameRun = true;
	/**
	 * Set by keyPressed and cleared by keyReleased; the run loop keeps acting on dKey for as long
	 * as it stays true, which makes held keys repeat.
	 */
	boolean keyDown = false;
	int viewCount = 0;
	int dKey = 0;

	public static long MOVE_SLEEP = 100L;
	/**
	 * Tile value carried during a push animation; while it is nonzero, paint draws it one cell
	 * ahead of the man in his facing direction.
	 */
	private byte getMa = 0;
	/**
	 * While true, paint draws nothing and keys are ignored.
	 */
	boolean isLoad = true;
	long downTime = 0;
	long upTime = 0;

	// 主菜单
	Image menu = null;
	String[] menus = new String[] { "开始游戏", "帮助", "关于", "声音", "退出" };
	int current_menu = 0;
	// 选择关卡
	static byte[] can_select = new byte[40];
	int current_select = 0; // 当前选择的关卡

	// 反悔
	byte[][] mem = new byte[10][4];
	byte mem_start = 0;
	byte mem_len = 0;

	// 帮助
	int[][] helps = new int[2][3];
	byte helpMan = 0;
	int helpCount = 0;
	byte helpPage = 0;

	// Logo
	Image logo = null;
	Image mbox = null;
	Image Irtn = null;
	// view
	Image view = null;
	Image view2 = null;
	Image back = null;
	Image veegame = null;
	/**
	 * Set by the select screen's OK key; the run loop notices it, loads the level, and clears it.
	 * While it is true, paint shows only the loading screen.
	 */
	boolean isVee = false;
	byte veeCount = 0;

	
	Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
			Font.SIZE_SMALL);

	/**
	 * Field initialisers run before the constructor body, so this back buffer already exists when
	 * the thread starts painting.
	 */
	Image offImg = Image.createImage(getWidth(), getHeight());

	public Main() {
		new Thread(this).start();
	}

	/**
	 * 载入地图
	 * 
	 * @param mapName 地图资源路径
	 */
	void loadMap(String mapName) {
		// Progress is reported through veeCount in four stages, each forced onto the screen with
		// serviceRepaints, because loading runs on the game thread.
		Music.getMusic().play(1);
		veeCount = 1;

		repaint();
		serviceRepaints();
		// The header is four bytes (width, height, man_x, man_y), and man_x and man_y are taken as
		// half-cell values as stored. A failure here is swallowed, and the default or previous
		// sizes remain.
		InputStream inputStream = getClass().getResourceAsStream(mapName);
		DataInputStream dis = new DataInputStream(inputStream);
		try {
			map_wid = dis.readByte();
			map_height = dis.readByte();
			man_x = dis.readByte();
			man_y = dis.readByte();
		} catch (Exception ex) {
		}
		veeCount = 2;

		repaint();
		serviceRepaints();
		// The body holds map_wid * map_height bytes; read() may return fewer bytes, so reading
		// loops until the buffer is full or the stream ends.
		byte[] allData = new byte[map_wid * map_height];
		try {
			int readPtr = 0;
			int hasNum = 0;
			try {
				do {
					hasNum = dis.read(allData, readPtr, allData.length
							- readPtr);
					readPtr += hasNum;
				} while (hasNum != -1 && readPtr < allData.length);
				veeCount = 3;

				repaint();
				serviceRepaints();
				maps = null;
				maps = new byte[map_wid][map_height];

				// 数据按行存储
				for (int j = map_wid * map_height - 1; j >= 0; j--) {
					// Row-major bytes: with map_wid 18, byte 20 goes to maps[2][1], because 20 %
					// 18 = 2 and 20 / 18 = 1.
					maps[j % map_wid][j / map_wid] = allData[j];
				}

				veeCount = 4;

				repaint();
				serviceRepaints();
			} catch (Exception ex1) {
				System.out.println(mapName);
				ex1.printStackTrace();
			}
		} finally {
			try {
				dis.close();
			} catch (Exception e) {
			}
		}
		allData = null;
		// Undo history belongs to the level it was made in.
		clearMem();
		// Clearing isLoad before modifyOff and repaint lets paint draw the new board at once, with
		// the camera centred on the start position.
		isLoad = false;
		modifyOff();
		this.repaint();
		serviceRepaints();
		System.out.println("load end");
		System.gc();
	}

	/**
	 * Loading screen: a logo, a caption, and a rounded bar whose red fill grows with veeCount.
	 */
	public void drawVee(Graphics g) {

		g.setClip(0, 0, getWidth(), getHeight());
		g.setColor(0xffffff);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.drawImage(veegame, getWidth() / 2 - 41, getHeight() / 3 - 14,
				Graphics.TOP | Graphics.LEFT);
		g.setColor(0);
		g.drawString("读取数据...", getWidth() / 2, getHeight() * 2 / 3 - 28 + 20,
				Graphics.HCENTER | Graphics.TOP);
		g.drawLine(getWidth() / 2 - 41, getHeight() * 2 / 3 - 28 + 20 + 16,
				getWidth() / 2 + 41, getHeight() * 2 / 3 - 28 + 20 + 16);
		g.drawLine(getWidth() / 2 - 42, getHeight() * 2 / 3 - 28 + 20 + 17,
				getWidth() / 2 - 42, getHeight() * 2 / 3 - 28 + 20 + 17);
		g.drawLine(getWidth() / 2 + 42, getHeight() * 2 / 3 - 28 + 20 + 17,
				getWidth() / 2 + 42, getHeight() * 2 / 3 - 28 + 20 + 17);
		g.drawLine(getWidth() / 2 - 42, getHeight() * 2 / 3 - 28 + 20 + 19,
				getWidth() / 2 - 42, getHeight() * 2 / 3 - 28 + 20 + 19);
		g.drawLine(getWidth() / 2 + 42, getHeight() * 2 / 3 - 28 + 20 + 19,
				getWidth() / 2 + 42, getHeight() * 2 / 3 - 28 + 20 + 19);
		g.drawLine(getWidth() / 2 - 43, getHeight() * 2 / 3 - 28 + 20 + 18,
				getWidth() / 2 - 43, getHeight() * 2 / 3 - 28 + 20 + 18);
		g.drawLine(getWidth() / 2 + 43, getHeight() * 2 / 3 - 28 + 20 + 18,
				getWidth() / 2 + 43, getHeight() * 2 / 3 - 28 + 20 + 18);
		g.drawLine(getWidth() / 2 - 41, getHeight() * 2 / 3 - 28 + 20 + 20,
				getWidth() / 2 + 41, getHeight() * 2 / 3 - 28 + 20 + 20);
		g.setColor(0xff0000);
		// The fill ends at centre - 42 + 16 * veeCount + 20. At veeCount 1 it is 36 px long; at 4
		// it reaches centre + 42, the right edge of the frame.
		g.drawLine(getWidth() / 2 - 42, getHeight() * 2 / 3 - 28 + 20 + 18,
				getWidth() / 2 - 42 + 16 * veeCount + 20, getHeight() * 2 / 3
						- 28 + 20 + 18);
		g.drawLine(getWidth() / 2 - 41, getHeight() * 2 / 3 - 28 + 20 + 17,
				getWidth() / 2 - 42 + 16 * veeCount + 20, getHeight() * 2 / 3
						- 28 + 20 + 17);
		g.drawLine(getWidth() / 2 - 41, getHeight() * 2 / 3 - 28 + 20 + 19,
				getWidth() / 2 - 42 + 16 * veeCount + 20, getHeight() * 2 / 3
						- 28 + 20 + 19);
	}

	/**
	 * Screens are chosen by gameStatus. Every status without its own branch (GAME, VIEW, END)
	 * falls through to the board drawing below.
	 */
	protected void paint(Graphics g) {
		if (isLoad || !gameRun) {
			return;
		}
		if (isVee) {
			drawVee(g);
			return;
		}
		if (gameStatus == STATUS_MBOX) {
			if (mbox != null) {
				g.setClip(0, 0, getWidth(), getHeight());
				g.setColor(0xffffff);
				g.fillRect(0, 0, getWidth(), getHeight());
				g.drawImage(mbox, getWidth() / 2, getHeight() / 2,
						Graphics.VCENTER | Graphics.HCENTER);
			}
			return;
		}

		if (gameStatus == STATUS_LOGO) {
			if (logo != null) {
				g.setClip(0, 0, getWidth(), getHeight());
				g.setColor(0xffffff);
				g.fillRect(0, 0, getWidth(), getHeight());
				g.drawImage(logo, getWidth() / 2, getHeight() / 2,
						Graphics.VCENTER | Graphics.HCENTER);
			}
			return;
		}
		if (gameStatus == STATUS_ABOUT) {
			g.setClip(0, 0, getWidth(), getHeight());
			g.setColor(0x189A24);
			g.fillRect(0, 0, getWidth(), getHeight());
			g.setColor(0);
			g.drawString("发行", getWidth() / 2, 2, Graphics.TOP
					| Graphics.HCENTER);
			g.drawString("示例游戏", getWidth() / 2, 16, Graphics.TOP
					| Graphics.HCENTER);
			g.drawString("工作室", getWidth() / 2, 30, Graphics.TOP
					| Graphics.HCENTER);
			g.drawString("www.studio.example", getWidth() / 2, 44, Graphics.TOP
					| Graphics.HCENTER);
			g.drawString("客服邮箱：", getWidth() / 2, 58, Graphics.TOP
					| Graphics.HCENTER);
			g.drawString("service@studio.example", getWidth() / 2, 72,
					Graphics.TOP | Graphics.HCENTER);
			g.drawString("客服电话：", getWidth() / 2, 86, Graphics.TOP
					| Graphics.HCENTER);
			g.drawString("5550100", getWidth() / 2, 100, Graphics.TOP
					| Graphics.HCENTER);

			g.drawImage(Irtn, 0, getHeight() - 20, Graphics.TOP
					| Graphics.LEFT);
			return;
		}

		if (gameStatus == STATUS_MENU) {
			if (menu == null) {
				return;
			}
			g.setFont(font);
			g.setClip(0, 0, getWidth(), getHeight());
			g.setColor(0x0EBDFD);
			g.fillRect(0, 0, getWidth(), getHeight());
			g.drawImage(menu, getWidth() / 2, getHeight(),
					Graphics.BOTTOM | Graphics.HCENTER);
			g.setColor(0xffffff);
			// Index menus.length - 2 is the sound entry, so its label gets an on or off suffix
			// from soundon instead of being shown as stored.
			if (current_menu == menus.length - 2) {
				if (soundon) {
					g.drawString(menus[current_menu] + "开",
							getWidth() / 2 + 2, getHeight() - 35,
							Graphics.TOP | Graphics.HCENTER);
				} else {
					g.drawString(menus[current_menu] + "关",
							getWidth() / 2 + 2, getHeight() - 35,
							Graphics.TOP | Graphics.HCENTER);
				}
			} else {
				g.drawString(menus[current_menu], getWidth() / 2 + 2,
						getHeight() - 35, Graphics.TOP | Graphics.HCENTER);
			}

			return;
		}
		if (gameStatus == STATUS_HELP) {
			drawHelp(g);
			return;
		}

		if (gameStatus == STATUS_SELECT) {
			if (menu == null) {
				return;
			}
			g.setClip(0, 0, getWidth(), getHeight());
			g.setColor(0x0EBDFD);
			g.fillRect(0, 0, getWidth(), getHeight());
			g.drawImage(menu, getWidth() / 2, getHeight(),
					Graphics.BOTTOM | Graphics.HCENTER);
			if (can_select[current_select] != 0) {
				g.setColor(0x00ff00);
			} else {
				g.setColor(0xff0000);
			}
			g.drawString(current_select + 1 + "", getWidth() / 2 + 2,
					getHeight() - 35, Graphics.TOP | Graphics.HCENTER);
			g.drawImage(Irtn, 0, getHeight() - 20, Graphics.TOP
					| Graphics.LEFT);

			return;
		}
		if (isLoad) {
			return;
		}
		// imgs[40] is the last side-wall image, used as a sign that the tile images have loaded.
		// The board is built in offImg and copied to the screen once, at the end.
		if (imgs != null && imgs[40] != null) {
			Graphics gg = offImg.getGraphics();
			gg.setColor(0x8BAB8E);
			gg.fillRect(0, 0, getWidth(), getHeight());

			gg.setClip(-off_x + CELL_ORIGIN_X, -off_y + CELL_ORIGIN_Y - CELL_HEIGHT
					- 14, map_wid * CELL_WIDTH, 14);
			// Draws map_wid + 2 copies of imgs[39] across a 14 px band above the board; the clip
			// trims whatever extends past the board width.
			for (int i = 0; i < map_wid * CELL_WIDTH / CELL_WIDTH + 2; i++) {
				gg.drawImage(imgs[39], -off_x + CELL_ORIGIN_X + i * CELL_WIDTH,
						-off_y + CELL_ORIGIN_Y - CELL_HEIGHT - 14, Graphics.TOP
								| Graphics.LEFT);
			}
			gg.setClip(-off_x + CELL_ORIGIN_X - 8, -off_y + CELL_ORIGIN_Y - CELL_HEIGHT - 14,
					CELL_WIDTH + map_wid * CELL_WIDTH, map_height
							* CELL_HEIGHT + 20);
			// Side pieces repeat every CELL_HEIGHT + 1 = 19 px. For map_height 8 that is (144 +
			// 20) / 19 + 2 = 10 copies on each side.
			for (int i = 0; i < (map_height * CELL_HEIGHT + 20) / 19 + 2; i++) {
				gg.drawImage(imgs[40], -off_x + CELL_ORIGIN_X - 8, -off_y
						+ CELL_ORIGIN_Y - CELL_HEIGHT - 14 + (CELL_HEIGHT + 1)
						* i, Graphics.TOP | Graphics.LEFT);
				gg.drawImage(imgs[40], -off_x + CELL_ORIGIN_X + map_wid
						* CELL_WIDTH, -off_y + CELL_ORIGIN_Y - CELL_HEIGHT - 14
						+ (CELL_HEIGHT + 1) * i, Graphics.TOP | Graphics.LEFT);
			}

			gg.setClip(0, 0, getWidth(), getHeight());

			gg.setColor(0x00);
			gg.drawRect(-off_x + CELL_ORIGIN_X, -off_y + CELL_ORIGIN_Y - CELL_HEIGHT,
					map_wid * CELL_WIDTH, map_height * CELL_HEIGHT);

			for (int i = 0; i < map_wid; i++) {
				for (int j = 0; j < map_height; j++) {
					// Tiles are drawn 24 px above their row line, 6 px higher than the cell
					// rectangle at CELL_ORIGIN_Y - CELL_HEIGHT, so each tile overhangs the row
					// above it.
					if (maps[i][j] > 0) {
						gg.drawImage(imgs[maps[i][j] - 1], -off_x + CELL_ORIGIN_X
								+ i * CELL_WIDTH, -off_y + CELL_ORIGIN_Y - 24
								+ j * CELL_HEIGHT, Graphics.TOP | Graphics.LEFT);
					}
				}
			}
			// Only during a push: the carried tile is drawn one cell beyond the man. (man_x - 2) *
			// CELL_WIDTH / 2 is a full cell to the left in half-cell terms, and the other cases
			// mirror it.
			if (getMa > 0) {
				switch (man_dir) {
				case 0:// 左
					gg.drawImage(
							imgs[getMa - 1],
							-off_x + CELL_ORIGIN_X + (man_x - 2) * CELL_WIDTH / 2,
							-off_y + CELL_ORIGIN_Y - 24 + (man_y) * CELL_HEIGHT
									/ 2, Graphics.TOP | Graphics.LEFT);

					break;
				case 1:// 上
					gg.drawImage(
							imgs[getMa - 1],
							-off_x + CELL_ORIGIN_X + (man_x) * CELL_WIDTH / 2,
							-off_y + CELL_ORIGIN_Y - 24 + (man_y - 2)
									* CELL_HEIGHT / 2,
							Graphics.TOP | Graphics.LEFT);

					break;
				case 2:// 右
					gg.drawImage(
							imgs[getMa - 1],
							-off_x + CELL_ORIGIN_X + (man_x + 2) * CELL_WIDTH / 2,
							-off_y + CELL_ORIGIN_Y - 24 + (man_y) * CELL_HEIGHT
									/ 2, Graphics.TOP | Graphics.LEFT);

					break;
				case 3:// 下
					gg.drawImage(
							imgs[getMa - 1],
							-off_x + CELL_ORIGIN_X + (man_x) * CELL_WIDTH / 2,
							-off_y + CELL_ORIGIN_Y - 24 + (man_y + 2)
									* CELL_HEIGHT / 2,
							Graphics.TOP | Graphics.LEFT);
					break;
				}
			}
			// Bottom-anchored at CELL_ORIGIN_Y + man_y * 9, so for even man_y = 2k the feet sit on
			// the lower edge of row k.
			gg.drawImage(mans[man_dir * 2 + man_status], -off_x + CELL_ORIGIN_X
					+ man_x * CELL_WIDTH / 2, -off_y + CELL_ORIGIN_Y
					+ man_y * CELL_HEIGHT / 2, Graphics.BOTTOM
					| Graphics.LEFT);
			// 重绘人物下方的牌的上半部分，使其遮住人物
			int i = man_x / 2;
			// For man_y 4 (row 2) this picks row 3. Both (man_x) / 2 and (man_x + 1) / 2 are
			// handled because a man at an odd x overlaps two columns.
			int j = (man_y + 1) / 2 + 1;
			if (i >= 0 && i < map_wid && j >= 0 && j < map_height
					&& maps[i][j] > 0) {

				gg.setClip(-off_x + CELL_ORIGIN_X + i * CELL_WIDTH, -off_y + CELL_ORIGIN_Y
						+ j * CELL_HEIGHT - 24, CELL_WIDTH, 9);
				gg.drawImage(imgs[maps[i][j] - 1], -off_x + CELL_ORIGIN_X + i
						* CELL_WIDTH, -off_y + CELL_ORIGIN_Y - 24 + j
						* CELL_HEIGHT, Graphics.TOP | Graphics.LEFT);

			}
			i = (man_x + 1) / 2;
			j = (man_y + 1) / 2 + 1;
			if (i >= 0 && i < map_wid && j >= 0 && j < map_height
					&& maps[i][j] > 0) {

				gg.setClip(-off_x + CELL_ORIGIN_X + i * CELL_WIDTH, -off_y + CELL_ORIGIN_Y
						+ j * CELL_HEIGHT - 24, CELL_WIDTH, 9);
				gg.drawImage(imgs[maps[i][j] - 1],
						-off_x + CELL_ORIGIN_X + i * CELL_WIDTH, -off_y + CELL_ORIGIN_Y - 24
								+ j * CELL_HEIGHT, Graphics.TOP | Graphics.LEFT);
			}

			// The bottom strip is drawn after the man so that it also covers him when he stands in
			// the last row.
			gg.setClip(-off_x + CELL_ORIGIN_X, -off_y + CELL_ORIGIN_Y + map_height
					* CELL_HEIGHT - CELL_HEIGHT - 8, map_wid * CELL_WIDTH,
					14);
			for (int k = 0; k < map_wid * CELL_WIDTH / CELL_WIDTH + 2; k++) {
				gg.drawImage(imgs[39], -off_x + CELL_ORIGIN_X + k * CELL_WIDTH,
						-off_y + CELL_ORIGIN_Y + map_height * CELL_HEIGHT
								- CELL_HEIGHT - 8, Graphics.TOP | Graphics.LEFT);
			}
			gg.setClip(0, 0, getWidth(), getHeight());
			if (gameStatus == STATUS_END) {
				gg.drawImage(imgs[41], getWidth() / 2 - 22, getHeight() / 2
						- 25, Graphics.TOP | Graphics.LEFT);
			}
			gg.drawImage(Irtn, 0, getHeight() - 20, Graphics.TOP
					| Graphics.LEFT);
			// viewCount rises once per viewRun tick, so in view mode the icon switches between
			// view2 and view on every tick.
			if (gameStatus == STATUS_VIEW && viewCount % 2 == 0) {

				gg.drawImage(view2, getWidth() / 2 - 8, getHeight()
						- 20, Graphics.TOP | Graphics.LEFT);
			} else {

				gg.drawImage(view, getWidth() / 2 - 8, getHeight()
						- 20, Graphics.TOP | Graphics.LEFT);
			}
			gg.drawImage(back, getWidth() - 16, getHeight() - 20,
					Graphics.TOP | Graphics.LEFT);

			g.setClip(0, 0, getWidth(), getHeight());
			g.drawImage(offImg, 0, 0, Graphics.TOP | Graphics.LEFT);
		}

	}

	/**
	 * Each call builds a new full-screen image, draws the current page into it, and copies it to
	 * the screen.
	 */
	public void drawHelp(Graphics g) {
		Image img = Image.createImage(getWidth(), getHeight());
		Graphics ig = img.getGraphics();
		ig.setFont(font);
		switch (helpPage) {
		case 0:
			drawHelpPage1(ig);
			break;
		case 1:
			drawHelpPage2(ig);
			break;
		default:
			drawHelpPage3(ig);
			break;
		}
		g.setClip(0, 0, getWidth(), getHeight());
		g.drawImage(img, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	public void drawHelpPage3(Graphics g) {
		g.setClip(0, 0, getWidth(), getHeight());
		g.setColor(0x8BAB8E);
		g.fillRect(0, 0, getWidth(), getHeight() / 2);
		g.setColor(0x189A24);
		g.fillRect(0, getHeight() / 2, getWidth(), getHeight() / 2);
		// Vertical padding for a layout 128 px tall. On a 208 px screen, offy = 26: sprites move
		// down 26 px and the text 52 px.
		int offy = (getHeight() - 128) / 3;
		for (int i = 0; i < 2; i++) {
			if (helps[i][0] > 0) {
				g.drawImage(imgs[helps[i][0] - 1], helps[i][1], offy
						+ helps[i][2], Graphics.TOP | Graphics.LEFT);
			}
		}
		// helpMan 0, 1 and 2 raise the man by 9 px per step, half a cell, matching the two-step
		// walk. helpMan % 2 alternates between mans[2] and mans[3].
		g.drawImage(mans[2 + (helpMan % 2)], getWidth() / 2 + 14, offy + 59
				- helpMan * 9, Graphics.BOTTOM | Graphics.LEFT);
		g.setColor(0);
		g.drawString("找到出口那所门，推", 0, offy * 2 + 16 * 4 + 4, Graphics.TOP
				| Graphics.LEFT);
		g.drawString("动这扇门就能过关。", 0, offy * 2 + 16 * 4 + 16 + 8,
				Graphics.TOP | Graphics.LEFT);

		g.setColor(0xffffff);
		g.drawString("主菜单", 2, getHeight() - 2, Graphics.BOTTOM
				| Graphics.LEFT);
	}

	public void drawHelpPage2(Graphics g) {
		g.setClip(0, 0, getWidth(), getHeight());
		g.setColor(0x8BAB8E);
		g.fillRect(0, 0, getWidth(), getHeight() / 2);
		g.setColor(0x189A24);
		g.fillRect(0, getHeight() / 2, getWidth(), getHeight() / 2);
		int offy = (getHeight() - 128) / 3;
		for (int i = 0; i < 2; i++) {
			if (helps[i][0] > 0) {
				g.drawImage(imgs[helps[i][0] - 1], helps[i][1], offy
						+ helps[i][2], Graphics.TOP | Graphics.LEFT);
			}
		}
		g.drawImage(mans[2 + (helpMan % 2)], getWidth() / 2, offy + 59
				- helpMan * 9, Graphics.BOTTOM | Graphics.LEFT);
		g.setColor(0);
		g.drawString("通过推动麻将，消去相", 0, 48 + offy * 2, Graphics.TOP
				| Graphics.LEFT);
		g.drawString("同的牌打开通道。东南", 0, 48 + offy * 2 + 14,
				Graphics.TOP | Graphics.LEFT);
		g.drawString("西北中发白这几张牌不", 0, 48 + offy * 2 + 28,
				Graphics.TOP | Graphics.LEFT);
		g.drawString("会消失，而且不能推动，", 0, 48 + offy * 2 + 42,
				Graphics.TOP | Graphics.LEFT);
		g.drawString("同时会阻挡通过的牌。", 0, 48 + offy * 2 + 56,
				Graphics.TOP | Graphics.LEFT);
		g.setColor(0xffffff);
		g.drawString("下一页", getWidth() - 2, getHeight() - 2, Graphics.BOTTOM
				| Graphics.RIGHT);
		g.drawString("主菜单", 2, getHeight() - 2, Graphics.BOTTOM
				| Graphics.LEFT);
	}

	public void drawHelpPage1(Graphics g) {
		g.setClip(0, 0, getWidth(), getHeight());
		g.setColor(0x8BAB8E);
		g.fillRect(0, 0, getWidth(), getHeight() / 2);
		g.setColor(0x189A24);
		g.fillRect(0, getHeight() / 2, getWidth(), getHeight() / 2);
		int offy = (getHeight() - 128) / 3;
		for (int i = 0; i < 2; i++) {
			if (helps[i][0] > 0) {
				g.drawImage(imgs[helps[i][0] - 1], helps[i][1], offy
						+ helps[i][2], Graphics.TOP | Graphics.LEFT);
			}
		}
		g.drawImage(mans[2 + (helpMan % 2)], getWidth() / 2, offy + 59
				- helpMan * 9, Graphics.BOTTOM | Graphics.LEFT);
		g.setColor(0);
		g.drawString("操纵键左/4  向左", 0, 48 + offy * 2, Graphics.TOP | Graphics.LEFT);
		g.drawString("操纵键右/6  向右", 0, 48 + offy * 2 + 14,
				Graphics.TOP | Graphics.LEFT);
		g.drawString("操纵键上/2  向上", 0, 48 + offy * 2 + 28,
				Graphics.TOP | Graphics.LEFT);
		g.drawString("操纵键下/8  向下", 0, 48 + offy * 2 + 42,
				Graphics.TOP | Graphics.LEFT);
		g.drawString("确定键/5 进入导航模式", 0, 48 + offy * 2 + 56,
				Graphics.TOP | Graphics.LEFT);
		g.setColor(0xffffff);
		g.drawString("下一页", getWidth() - 2, getHeight() - 2, Graphics.BOTTOM
				| Graphics.RIGHT);
		g.drawString("主菜单", 2, getHeight() - 2, Graphics.BOTTOM
				| Graphics.LEFT);
	}

	/**
	 * Advances one frame of the current page's animation. helpCount indexes a scripted sequence
	 * that resets to 0 at its end, and each call sleeps MOVE_SLEEP to set the pace.
	 */
	public void helpRun() {
		System.gc();
		if (helpPage == 0) {
			switch (helpCount) {
			case 0:
				helps[0][0] = 1;
				helps[1][0] = 1;

				helps[0][1] = getWidth() / 2 - 16;
				helps[0][2] = 5;
				helps[1][1] = getWidth() / 2;
				helps[1][2] = 23;
				helpMan = 0;
				helpCount++;
				break;
			case 1:
				helps[0][0] = 1;
				helps[1][0] = 1;
				helps[0][1] = getWidth() / 2 - 16;
				helps[0][2] = 5;
				helps[1][1] = getWidth() / 2;
				helps[1][2] = 14;
				helpMan = 1;
				helpCount++;
				break;
			case 2:
				helps[0][0] = 1;
				helps[1][0] = 1;
				helps[0][1] = getWidth() / 2 - 16;
				helps[0][2] = 5;
				helps[1][1] = getWidth() / 2;
				helps[1][2] = 5;
				helpMan = 2;
				helpCount++;
				break;
			case 3:

				// Here the two sprites take values 37, 38 and 39 over three frames, the same
				// values xiaoshi steps a removed pair through, and then disappear at frame 6.
				helps[0][0] = 35 + 2;
				helps[1][0] = 35 + 2;
				helps[0][1] = getWidth() / 2 - 16;
				helps[0][2] = 5;
				helps[1][1] = getWidth() / 2;
				helps[1][2] = 5;
				helpMan = 2;
				helpCount++;
				break;
			case 4:
				helps[0][0] = 35 + 3;
				helps[1][0] = 35 + 3;
				helps[0][1] = getWidth() / 2 - 16;
				helps[0][2] = 5;
				helps[1][1] = getWidth() / 2;
				helps[1][2] = 5;
				helpMan = 2;
				helpCount++;
				break;
			case 5:
				helps[0][0] = 35 + 4;
				helps[1][0] = 35 + 4;
				helps[0][1] = getWidth() / 2 - 16;
				helps[0][2] = 5;
				helps[1][1] = getWidth() / 2;
				helps[1][2] = 5;
				helpMan = 2;
				helpCount++;
				break;
			case 6:
				helps[0][0] = 0;
				helps[1][0] = 0;
				helpCount++;
				break;
			case 7:
				helpCount = 0;
				break;
			default:
				helpCount = 0;
			}
		} else if (helpPage == 1) {
			switch (helpCount) {
			case 0:
				helps[0][0] = 27 + 8;
				helps[1][0] = 0 + 1;
				helps[0][1] = getWidth() / 2 - 16;
				helps[0][2] = 5;
				helps[1][1] = getWidth() / 2;
				helps[1][2] = 23;
				helpMan = 0;
				helpCount++;
				break;
			case 1:
				helps[0][0] = 27 + 8;
				helps[1][0] = 0 + 1;
				helps[0][1] = getWidth() / 2 - 16;
				helps[0][2] = 5;
				helps[1][1] = getWidth() / 2;
				helps[1][2] = 14;
				helpMan = 1;
				helpCount++;
				break;
			case 2:
				helps[0][0] = 27 + 8;
				helps[1][0] = 0 + 1;
				helps[0][1] = getWidth() / 2 - 16;
				helps[0][2] = 5;
				helps[1][1] = getWidth() / 2;
				helps[1][2] = 5;
				helpMan = 2;
				helpCount++;
				break;
			case 3:
				helps[0][0] = 27 + 8;
				helps[1][0] = 0 + 1;
				helps[0][1] = getWidth() / 2 - 16;
				helps[0][2] = 5;
				helps[1][1] = getWidth() / 2;
				helps[1][2] = 5;
				helpMan = 2;
				helpCount++;
				break;
			case 4:
				helps[0][0] = 35 + 2;
				helps[1][0] = 35 + 2;
				helps[0][1] = getWidth() / 2 - 16;
				helps[0][2] = 5;
				helps[1][1] = getWidth() / 2;
				helps[1][2] = 5;
				helpMan = 2;
				helpCount++;
				break;
			case 5:
				helps[0][0] = 27 + 8;
				helps[1][0] = 27 + 8;
				helps[0][1] = getWidth() / 2 - 16;
				helps[0][2] = 5;
				helps[1][1] = getWidth() / 2;
				helps[1][2] = 5;
				helpMan = 2;
				helpCount++;
				break;
			case 6:
				helpCount = 0;
				break;
			default:
				helpCount = 0;
			}
		} else if (helpPage == 2) {
			switch (helpCount) {
			case 0:

				// Page three shows only helps[1] at first; helps[0][1] and [0][2] are left from
				// the earlier page until frame 3 sets them.
				helps[0][0] = 0;
				helps[1][0] = 10;
				helps[1][1] = getWidth() / 2 + 14;
				helps[1][2] = 5;
				helpMan = 0;
				helpCount++;
				break;
			case 1:

				helps[0][0] = 0;
				helps[1][0] = 10;
				helps[1][1] = getWidth() / 2 + 14;
				helps[1][2] = 5;
				helpMan = 1;
				helpCount++;
				break;
			case 2:

				helps[0][0] = 0;
				helps[1][0] = 10;
				helps[1][1] = getWidth() / 2 + 14;
				helps[1][2] = 5;
				helpMan = 2;
				helpCount++;
				break;
			case 3:
				helps[0][0] = 42;
				helps[1][0] = 10;
				helps[0][1] = getWidth() / 2 - 40;
				helps[0][2] = 5;
				helps[1][1] = getWidth() / 2 + 14;
				helps[1][2] = 5;
				helpMan = 2;
				helpCount++;
				break;
			case 4:
				helpCount++;
				break;
			case 5:
				helpCount = 0;
				break;
			default:
				helpCount = 0;
			}
		}
		repaint();
		serviceRepaints();
		sl(MOVE_SLEEP);
	}

	/**
	 * Called each loop tick while in STATUS_VIEW; a held key moves the view cursor by half a cell
	 * per tick.
	 */
	public void viewRun() {

		if (keyDown) {
			switch (dKey) {
			case KEY_DOWN:
			case Canvas.KEY_NUM8:
				// Upper bound 2 * map_height - 1 keeps the cursor within the last row in half-cell
				// units; modifyView then clamps the pixel offset.
				if (view_y < 2 * map_height - 1) {
					view_y++;
				}
				modifyView();
				break;
			case KEY_RIGHT:
			case Canvas.KEY_NUM6:
				if (view_x < 2 * map_wid - 1) {
					view_x++;
				}
				modifyView();
				break;
			case KEY_LEFT:
			case Canvas.KEY_NUM4:

				if (view_x > 0) {
					view_x--;
				}
				modifyView();
				break;
			case KEY_UP:
			case Canvas.KEY_NUM2:
				if (view_y > 0) {
					view_y--;
				}
				modifyView();
				break;
			case KEY_OK:
			case Canvas.KEY_NUM5:
				modifyOff();
				gameStatus = STATUS_GAME;
				break;
			default:
				break;
			}
		}
		viewCount++;
		repaint();
		serviceRepaints();
		sl(MOVE_SLEEP);
	}

	/**
	 * One move per call while a key is held. Pushes and walks sleep between their two half-steps,
	 * so a single call can block the loop for about 2 * MOVE_SLEEP.
	 */
	public void gameRun() {
		if (keyDown) {
			switch (dKey) {
			case KEY_UP:
			case Canvas.KEY_NUM2:
				// The first press in a new direction only turns the man. It is still recorded, so
				// undo can reverse the turn, and the next tick with the key held moves him.
				if (man_dir != 1) { // 先转向
					addMem(man_x, man_y, man_dir, (byte) 0);
					man_dir = 1;
					modifyOff();
					this.repaint();
					sl(MOVE_SLEEP);
				} else if (man_y / 2 > 0) {
					// A neighbour of value 10 ends the level without moving; every other case
					// below needs the man facing that way first.
					if (maps[man_x / 2][man_y / 2 - 1] == 10) {
						gameStatus = STATUS_END;
						Music.getMusic().play(0);
						repaint();
						sl(MOVE_SLEEP);
					} else if (man_y / 2 == 1 && maps[man_x / 2][0] > 0) { // 顶牌
						stayMove();
					} else if (maps[man_x / 2][man_y / 2 - 1] > 0
							&& maps[man_x / 2][man_y / 2 - 2] > 0) { // 遇到拒绝点、牌
						stayMove();
					} else if (maps[man_x / 2][man_y / 2 - 1] > 29
							&& maps[man_x / 2][man_y / 2 - 1] < 37) { // 不能推动的牌
						stayMove();
					} else {
						if (maps[man_x / 2][man_y / 2 - 1] > 0) { // 遇到牌
							addMem(man_x, man_y, man_dir, (byte) 1);
							man_status = (man_status + 1) % 2;
							// After the first half-step man_y is 2k - 1, so man_y / 2 is k - 1:
							// the cell of the tile being pushed, which is emptied while it is
							// carried.
							man_y--;
							modifyOff();
							getMa = maps[man_x / 2][man_y / 2];
							maps[man_x / 2][man_y / 2] = 0;
							this.repaint();
							serviceRepaints();
							sl(MOVE_SLEEP);

							man_status = (man_status + 1) % 2;
							man_y--;
							modifyOff();
							// After the second half-step man_y is 2k - 2, so man_y / 2 - 1 is k -
							// 2: the cell beyond, where the tile lands before doDispose checks it.
							maps[man_x / 2][man_y / 2 - 1] = getMa;
							getMa = 0;

							this.repaint();
							serviceRepaints();
							sl(MOVE_SLEEP);
							doDispose(man_x / 2, man_y / 2 - 1);
						} else {
							addMem(man_x, man_y, man_dir, (byte) 0);
							man_status = (man_status + 1) % 2;
							man_y--;
							modifyOff();
							this.repaint();
							serviceRepaints();
							sl(MOVE_SLEEP);
							man_status = (man_status + 1) % 2;
							man_y--;
							modifyOff();
							this.repaint();
							serviceRepaints();
							sl(MOVE_SLEEP);
						}
					}
				} else {
					stayMove();
				}
				break;
			case KEY_DOWN:
			case Canvas.KEY_NUM8:
				if (man_dir != 3) { // 先转向
					addMem(man_x, man_y, man_dir, (byte) 0);
					man_dir = 3;
					modifyOff();
					this.repaint();
					sl(MOVE_SLEEP);
				} else if (man_y / 2 < map_height - 1) {
					if (maps[man_x / 2][man_y / 2 + 1] == 10) {
						gameStatus = STATUS_END;
						Music.getMusic().play(0);
						repaint();
						sl(MOVE_SLEEP);
					} else if (man_y / 2 == map_height - 2
							&& maps[man_x / 2][map_height - 1] > 0) { // 顶牌
						stayMove();
					} else if (maps[man_x / 2][man_y / 2 + 1] > 0
							&& maps[man_x / 2][man_y / 2 + 2] > 0) { // 遇到拒绝点、牌
						stayMove();
					} else if (maps[man_x / 2][man_y / 2 + 1] > 29
							&& maps[man_x / 2][man_y / 2 + 1] < 37) { // 不能推动的牌
						stayMove();
					} else {
						if (maps[man_x / 2][man_y / 2 + 1] > 0) { // 遇到牌
							addMem(man_x, man_y, man_dir, (byte) 1);
							man_status = (man_status + 1) % 2;
							// Moving down, man_y becomes 2k + 1 and integer division gives k, so
							// the tile is found at man_y / 2 + 1. That is why the offsets here
							// differ from the up case.
							man_y++;
							modifyOff();
							getMa = maps[man_x / 2][man_y / 2 + 1];
							maps[man_x / 2][man_y / 2 + 1] = 0;

							this.repaint();
							serviceRepaints();
							sl(MOVE_SLEEP);

							man_status = (man_status + 1) % 2;
							man_y++;
							modifyOff();
							maps[man_x / 2][man_y / 2 + 1] = getMa;
							getMa = 0;

							this.repaint();
							serviceRepaints();
							sl(MOVE_SLEEP);
							doDispose(man_x / 2, man_y / 2 + 1);
						} else {

							addMem(man_x, man_y, man_dir, (byte) 0);
							man_status = (man_status + 1) % 2;
							man_y++;
							modifyOff();
							this.repaint();
							serviceRepaints();
							sl(MOVE_SLEEP);
							man_status = (man_status + 1) % 2;
							man_y++;
							modifyOff();
							this.repaint();
							serviceRepaints();
							sl(MOVE_SLEEP);

						}
					}
				} else {
					stayMove();
				}
				break;
			case KEY_LEFT:
			case Canvas.KEY_NUM4:
				if (man_dir != 0) { // 先转向
					addMem(man_x, man_y, man_dir, (byte) 0);
					man_dir = 0;
					modifyOff();
					this.repaint();
					sl(MOVE_SLEEP);
				} else if (man_x / 2 > 0) {
					if (maps[man_x / 2 - 1][man_y / 2] == 10) {
						gameStatus = STATUS_END;
						Music.getMusic().play(0);
						repaint();
						sl(MOVE_SLEEP);
					} else if (man_x / 2 == 1 && maps[0][man_y / 2] > 0) { // 顶牌
						stayMove();
					} else if (maps[man_x / 2 - 1][man_y / 2] > 0
							&& maps[man_x / 2 - 2][man_y / 2] > 0) { // 遇到拒绝点、牌
						stayMove();

					}

					else if (maps[man_x / 2 - 1][man_y / 2] > 29
							&& maps[man_x / 2 - 1][man_y / 2] < 37) { // 不能推动的牌
						stayMove();
					} else {
						if (maps[man_x / 2 - 1][man_y / 2] > 0) { // 遇到牌
							addMem(man_x, man_y, man_dir, (byte) 1);
							man_status = (man_status + 1) % 2;
							man_x--;
							modifyOff();
							getMa = maps[man_x / 2][man_y / 2];
							maps[man_x / 2][man_y / 2] = 0;
							this.repaint();
							serviceRepaints();
							sl(MOVE_SLEEP);

							man_status = (man_status + 1) % 2;
							man_x--;
							modifyOff();
							maps[man_x / 2 - 1][man_y / 2] = getMa;
							getMa = 0;
							this.repaint();
							serviceRepaints();
							sl(MOVE_SLEEP);
							doDispose(man_x / 2 - 1, man_y / 2);
						} else {
							addMem(man_x, man_y, man_dir, (byte) 0);
							man_status = (man_status + 1) % 2;
							man_x--;
							modifyOff();
							this.repaint();
							serviceRepaints();
							sl(MOVE_SLEEP);

							man_status = (man_status + 1) % 2;
							man_x--;
							modifyOff();
							this.repaint();
							serviceRepaints();
							sl(MOVE_SLEEP);

						}
					}
				} else {
					stayMove();
				}
				break;
			case KEY_RIGHT:
			case Canvas.KEY_NUM6:
				if (man_dir != 2) { // 先转向
					addMem(man_x, man_y, man_dir, (byte) 0);
					man_dir = 2;
					modifyOff();
					this.repaint();
					sl(MOVE_SLEEP);
				} else if (man_x / 2 < map_wid - 1) {
					if (maps[man_x / 2 + 1][man_y / 2] == 10) {
						gameStatus = STATUS_END;
						Music.getMusic().play(0);
						repaint();
						sl(MOVE_SLEEP);
					} else if (man_x / 2 == map_wid - 2
							&& maps[map_wid - 1][man_y / 2] > 0) { // 顶牌
						stayMove();
					} else if (maps[man_x / 2 + 1][man_y / 2] > 0
							&& maps[man_x / 2 + 2][man_y / 2] > 0) { // 遇到拒绝点、牌
						stayMove();
					} else if (maps[man_x / 2 + 1][man_y / 2] > 29
							&& maps[man_x / 2 + 1][man_y / 2] < 37) { // 不能推动的牌
						stayMove();
					} else {
						if (maps[man_x / 2 + 1][man_y / 2] > 0) { // 遇到牌
							addMem(man_x, man_y, man_dir, (byte) 1);
							man_x++;
							man_status = (man_status + 1) % 2;
							modifyOff();
							getMa = maps[man_x / 2 + 1][man_y / 2];
							maps[man_x / 2 + 1][man_y / 2] = 0;
							this.repaint();
							serviceRepaints();
							sl(MOVE_SLEEP);

							man_x++;
							man_status = (man_status + 1) % 2;
							modifyOff();
							maps[man_x / 2 + 1][man_y / 2] = getMa;
							getMa = 0;
							this.repaint();
							serviceRepaints();
							sl(MOVE_SLEEP);
							doDispose(man_x / 2 + 1, man_y / 2);
						} else {
							addMem(man_x, man_y, man_dir, (byte) 0);
							man_x++;
							man_status = (man_status + 1) % 2;
							modifyOff();
							this.repaint();
							serviceRepaints();
							sl(MOVE_SLEEP);

							man_x++;
							man_status = (man_status + 1) % 2;
							modifyOff();
							this.repaint();
							serviceRepaints();
							sl(MOVE_SLEEP);

						}
					}
				} else {
					stayMove();
				}
				break;
			default:
				break;
			}
		} else {
			// With no key held, an odd half-cell coordinate is moved one step against the facing
			// direction to an even value, so the man ends up centred on a cell.
			if (man_x % 2 == 1) {
				switch (man_dir) {
				case 0:
					man_x++;
					break;
				case 2:
					man_x--;
					break;
				}
				repaint();
			}
			if (man_y % 2 == 1) {
				switch (man_dir) {
				case 1:
					man_y++;
					break;
				case 3:
					man_y--;
					break;
				}
				repaint();
			}
			sl(MOVE_SLEEP);
		}
	}

	/**
	 * 总线程
	 */
	public void run() {
		// Shows two splash stages, loads shared images and saved settings, then loads tile and man
		// images while the progress bar advances, and finally loops until gameRun is false.
		isLoad = false;
		gameStatus = STATUS_MBOX;

		try {
			mbox = Image.createImage("/mbox.png");
		} catch (Exception ex) {
		}
		repaint();
		serviceRepaints();
		sl(1000);

		gameStatus = STATUS_LOGO;

		try {
			logo = Image.createImage("/logo.png");
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		mbox = null;
		repaint();
		serviceRepaints();

		logo = null;
		System.gc();

		try {
			menu = Image.createImage("/m40.png");
			veegame = Image.createImage("/veegame.png");
		} catch (Exception e) {
		}

		isVee = true;
		veeCount = 1;
		repaint();
		serviceRepaints();
		try {

			Irtn = Image.createImage("/return.png");
			view = Image.createImage("/view.png");
			view2 = Image.createImage("/view2.png");
			back = Image.createImage("/back.png");

			// Both calls share one try, so an exception from loadSound, for example when the store
			// does not exist yet, means loadLevel is never reached.
			loadSound();
			loadLevel();
		} catch (Exception e) {
			e.printStackTrace();
		}

		veeCount = 2;
		repaint();
		serviceRepaints();

		isLoad = true;
		try {
			// Images /1.png to /42.png fill imgs[0] to imgs[41]. One try covers both loops, so a
			// failed load leaves later entries null and mans possibly unloaded.
			imgs = new Image[42];
			for (int i = imgs.length; i > 0; i--) {
				imgs[i - 1] = Image.createImage("/" + i + ".png");
			}
			veeCount = 3;
			repaint();
			serviceRepaints();
			mans = new Image[8];

			for (int i = 8; i > 0; i--) {
				mans[i - 1] = Image.createImage("/m" + i + ".png");
			}
			veeCount = 4;
			repaint();
			serviceRepaints();
		} catch (Exception ex) {
		}

		isLoad = false;
		isVee = false;
		Music.getMusic().play(2);
		gameStatus = STATUS_MENU;
		repaint();
		serviceRepaints();
		// Level loading happens here, not in keyPressed, so the slow work stays on this thread.
		// current_select 0 loads "/1.m".
		while (gameRun) {
			System.gc();
			if (isVee) {
				veeCount = 0;
				loadMap("/" + (current_select + 1) + ".m");
				isVee = false;
				gameStatus = STATUS_GAME;
				this.repaint();
				serviceRepaints();
			}
			if (gameStatus == STATUS_GAME) {
				gameRun();
			}
			if (gameStatus == STATUS_VIEW) {
				viewRun();
			}
			if (gameStatus == STATUS_HELP) {
				helpRun();
			}
			sl(10);
		}
	}

	/**
	 * Only mode switches and flags are set here; movement itself runs on the game thread.
	 */
	public void keyPressed(int key) {
		if (isVee || isLoad) {
			return;
		}

		if (gameStatus == STATUS_END) {
			// Any key on the end screen marks the current level as ended and returns to level
			// select.
			can_select[current_select] = 1;
			gameStatus = STATUS_SELECT;
			repaint();
			return;
		}
		if (gameStatus == STATUS_HELP) {
			if (key == KEY_LEFT_SOFT) {
				gameStatus = STATUS_MENU;
				repaint();
				serviceRepaints();
				return;
			}
			if (key == KEY_RIGHT_SOFT) {
				if (helpPage < 2) {
					helpCount = 0;
					helpPage++;
				}
			}
			return;
		}

		if (gameStatus == STATUS_MENU) {
			switch (key) {
			case Canvas.KEY_NUM8:
			case KEY_DOWN:
				current_menu = (current_menu + 1) % menus.length;
				break;
			case Canvas.KEY_NUM2:
			case KEY_UP:
				// Adding menus.length before the modulo avoids a negative remainder: from entry 0,
				// up goes to (0 + 5 - 1) % 5 = 4.
				current_menu = (current_menu + menus.length - 1) % menus.length;
				break;
			case Canvas.KEY_NUM5:
			case KEY_OK:
				switch (current_menu) {
				case 0:
					gameStatus = STATUS_SELECT;
					break;
				case 1:
					helpPage = 0;
					gameStatus = STATUS_HELP;
					break;
				case 2:
					gameStatus = STATUS_ABOUT;
					break;
				case 4:
					King.exit();
					break;
				case 3:
					soundon = !soundon;
					break;
				}
				break;

			}
			this.repaint();
			serviceRepaints();
			return;
		}
		if (gameStatus == STATUS_ABOUT) {
			if (key == KEY_LEFT_SOFT) {
				gameStatus = STATUS_MENU;
				this.repaint();
				serviceRepaints();
			}
			return;
		}

		if (gameStatus == STATUS_SELECT) {
			switch (key) {
			case Canvas.KEY_NUM8:
			case KEY_DOWN:
				current_select = (current_select + 1) % can_select.length;
				break;
			case Canvas.KEY_NUM2:
			case KEY_UP:
				current_select = (current_select + can_select.length - 1)
						% can_select.length;
				break;

			case KEY_OK:
			case Canvas.KEY_NUM5:
				// Only sets the flag; the run loop does the loading on its next pass.
				isVee = true;
				break;
			case KEY_LEFT_SOFT:// 进入菜单
				gameStatus = STATUS_MENU;
				Music.getMusic().play(2);
				break;
			default:
			}
			repaint();
			serviceRepaints();
			return;
		}

		if (gameStatus == STATUS_VIEW
				&& (key == Canvas.KEY_NUM5 || key == KEY_OK)) {
			gameStatus = STATUS_GAME;
			modifyOff();
			repaint();
			serviceRepaints();
			return;
		}

		// From here on the status is GAME: the right soft key undoes, the left soft key returns to
		// select, and OK enters view mode at the man's position.
		if (key == KEY_RIGHT_SOFT) {
			backMem();
		} else if (key == KEY_LEFT_SOFT) {
			gameStatus = STATUS_SELECT;
			repaint();
		} else if (key == Canvas.KEY_NUM5 || key == KEY_OK) {

			gameStatus = STATUS_VIEW;
			view_x = man_x;
			view_y = man_y;

			repaint();
		} else {
			// Direction keys are only recorded; gameRun reads dKey on every tick until keyReleased
			// clears keyDown.
			keyDown = true;
			dKey = key;

			downTime = System.currentTimeMillis();
		}
	}

	/**
	 * Any release stops repetition, even if a different key is still held.
	 */
	public void keyReleased(int key) {
		keyDown = false;
	}

	void sl(long i) {
		try {
			Thread.sleep(i);
		} catch (Exception ex) {
		}
	}

	/**
	 * Blocked-move feedback: the walk frame is toggled twice, so the man ends in the pose he
	 * started in without moving.
	 */
	void stayMove() {
		man_status = (man_status + 1) % 2;
		repaint();
		serviceRepaints();
		sl(MOVE_SLEEP);
		man_status = (man_status + 1) % 2;
		repaint();
		serviceRepaints();
		sl(MOVE_SLEEP);
	}

	/**
	 * Settles the tile that just landed at (ix, iy). Neighbours are checked left, right, up, down.
	 * The first neighbour valued 30 to 36 hands off to pengXiuluo and stops the check, so no
	 * matching happens in that case.
	 */
	void doDispose(int ix, int iy) {
		int[][] cells = null;
		int ll = 0, rr = 0, tt = 0, mm = 0, c = 0;
		if (ix > 0) {
			if (maps[ix - 1][iy] > 29 && maps[ix - 1][iy] < 37) {
				pengXiuluo(ix - 1, iy, ix, iy);
				return;
			} else {
				// maps[ix][iy] holds the pushed tile and is nonzero, so an empty neighbour never
				// counts as a match.
				if (maps[ix - 1][iy] == maps[ix][iy]) {
					ll = 1;
					c++;
				}
			}
		}
		if (ix < map_wid - 1) {
			if (maps[ix + 1][iy] > 29 && maps[ix + 1][iy] < 37) {
				pengXiuluo(ix + 1, iy, ix, iy);
				return;
			} else {
				if (maps[ix + 1][iy] == maps[ix][iy]) {
					rr = 1;
					c++;
				}
			}
		}
		if (iy > 0) {
			if (maps[ix][iy - 1] > 29 && maps[ix][iy - 1] < 37) {
				pengXiuluo(ix, iy - 1, ix, iy);
				return;
			} else {
				if (maps[ix][iy - 1] == maps[ix][iy]) {
					tt = 1;
					c++;
				}
			}
		}
		if (iy < map_height - 1) {
			if (maps[ix][iy + 1] > 29 && maps[ix][iy + 1] < 37) {
				pengXiuluo(ix, iy + 1, ix, iy);
				return;
			} else {
				if (maps[ix][iy + 1] == maps[ix][iy]) {
					mm = 1;
					c++;
				}
			}
		}
		// Matches change the board in ways the undo entries cannot restore, so history is cleared.
		// For a tile at (3,2) matching left and below, cells becomes {(3,2), (2,2), (3,3)}.
		if (c > 0) {
			clearMem();
			cells = new int[c + 1][2];
			int p = 0;
			cells[p][0] = ix;
			cells[p++][1] = iy;
			if (ll > 0) {
				cells[p][0] = ix - 1;
				cells[p++][1] = iy;
			}
			if (rr > 0) {
				cells[p][0] = ix + 1;
				cells[p++][1] = iy;
			}
			if (tt > 0) {
				cells[p][0] = ix;
				cells[p++][1] = iy - 1;
			}
			if (mm > 0) {
				cells[p][0] = ix;
				cells[p++][1] = iy + 1;
			}
			xiaoshi(cells);
		}

	}

	/**
	 * Shows value 37 on the pushed cell for one frame, then copies the neighbour's value into it,
	 * so the pushed tile takes on that neighbour's value. Undo history is cleared because this
	 * change cannot be restored.
	 */
	void pengXiuluo(int ix, int iy, int old_x, int old_y) {
		Music.getMusic().play(4);
		clearMem();
		maps[old_x][old_y] = 37;
		this.repaint();
		serviceRepaints();
		sl(MOVE_SLEEP);
		maps[old_x][old_y] = maps[ix][iy];
		this.repaint();
		serviceRepaints();
		sl(MOVE_SLEEP);

	}

	/**
	 * Steps every listed cell through values 37, 38 and 39 one frame at a time, then sets them to
	 * 0.
	 */
	void xiaoshi(int[][] cells) {
		Music.getMusic().play(3);
		for (int i = 0; i < cells.length; i++) {
			maps[cells[i][0]][cells[i][1]] = 37;
		}

		this.repaint();
		serviceRepaints();
		sl(MOVE_SLEEP);

		for (int i = 0; i < cells.length; i++) {
			maps[cells[i][0]][cells[i][1]] = 38;
		}
		this.repaint();
		serviceRepaints();
		sl(MOVE_SLEEP);

		for (int i = 0; i < cells.length; i++) {
			maps[cells[i][0]][cells[i][1]] = 39;
		}
		this.repaint();
		serviceRepaints();
		sl(MOVE_SLEEP);

		for (int i = 0; i < cells.length; i++) {
			maps[cells[i][0]][cells[i][1]] = 0;
		}
		this.repaint();
		serviceRepaints();
		sl(MOVE_SLEEP);
	}

	/**
	 * Stores one byte, 0 for sound on and 1 for off. It adds the record on first save and later
	 * overwrites the record whose id is getNextRecordID() - 1.
	 */
	static void saveSound() {
		RecordStore rms = null;
		try {
			rms = RecordStore.openRecordStore("sound", true);
			if (rms.getNumRecords() == 0) {
				if (soundon) {
					rms.addRecord(new byte[] { 0 }, 0, 1);
				} else {
					rms.addRecord(new byte[] { 1 }, 0, 1);
				}
			} else {
				if (soundon) {
					rms.setRecord(rms.getNextRecordID() - 1, new byte[] { 0 },
							0, 1);
				} else {
					rms.setRecord(rms.getNextRecordID() - 1, new byte[] { 1 },
							0, 1);
				}
			}
			if (rms != null) {
				rms.closeRecordStore();
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Writes all of can_select as one record, using the same add-or-overwrite rule as saveSound;
	 * exceptions go to the caller.
	 */
	static void saveLevel() throws Exception {
		RecordStore rms = RecordStore.openRecordStore("level", true);
		if (rms.getNumRecords() == 0) {
			rms.addRecord(can_select, 0, can_select.length);
		} else {
			rms.setRecord(rms.getNextRecordID() - 1, can_select, 0,
					can_select.length);
		}
		if (rms != null) {
			rms.closeRecordStore();
		}
	}

	/**
	 * Opening with createIfNecessary false throws if the store is absent. A first byte greater
	 * than 0 means off, matching saveSound.
	 */
	void loadSound() throws Exception {
		RecordStore rms = RecordStore.openRecordStore("sound", false);
		if (rms != null && rms.getNumRecords() > 0) {
			byte[] records = rms.getRecord(rms.getNextRecordID() - 1);
			if (records != null && records[0] > 0) {
				soundon = false;
			} else {
				soundon = true;
			}
		}
		if (rms != null) {
			rms.closeRecordStore();
		}
	}

	/**
	 * Replaces can_select with the stored bytes, so the array's length comes from the record.
	 */
	void loadLevel() throws Exception {
		RecordStore rms = RecordStore.openRecordStore("level", false);
		if (rms != null && rms.getNumRecords() > 0) {
			can_select = rms.getRecord(rms.getNextRecordID() - 1);
		}
		if (rms != null) {
			rms.closeRecordStore();
		}
		System.gc();
	}

	/**
	 * When the ring is full, the oldest slot at mem_start is overwritten and mem_start moves
	 * forward, so only the last ten steps can be undone.
	 */
	void addMem(byte ix, byte iy, byte dir, byte ok) {
		if (mem_len == mem.length) {
			mem[mem_start][0] = ix;
			mem[mem_start][1] = iy;
			mem[mem_start][2] = dir;
			mem[mem_start][3] = ok;
			mem_start = (byte) ((mem_start + 1) % mem.length);
		} else {
			mem[(mem_start + mem_len) % mem.length][0] = ix;
			mem[(mem_start + mem_len) % mem.length][1] = iy;
			mem[(mem_start + mem_len) % mem.length][2] = dir;
			mem[(mem_start + mem_len) % mem.length][3] = ok;

			mem_len++;
		}
	}

	/**
	 * 清空
	 */
	void clearMem() {
		// Only the count is reset; old entries stay in the array but can no longer be reached.
		mem_len = 0;
	}

	/**
	 * 返回
	 */
	void backMem() {
		// Takes back the newest entry. If a tile was pushed, it is moved from two cells ahead to
		// one cell ahead of the saved position, and then the position and facing are restored.
		if (mem_len == 0) {
			return;
		}
		if (mem[(mem_start + mem_len - 1) % mem.length][3] > 0) {
			switch (mem[(mem_start + mem_len - 1) % mem.length][2]) {
			// Facing left from saved x: the tile went from column x / 2 - 1 to x / 2 - 2, so it is
			// copied back and the far cell set to 0.
			case 0:
				maps[mem[(mem_start + mem_len - 1) % mem.length][0] / 2 - 1][mem[(mem_start
						+ mem_len - 1)
						% mem.length][1] / 2] = maps[mem[(mem_start + mem_len - 1)
						% mem.length][0] / 2 - 2][mem[(mem_start + mem_len - 1)
						% mem.length][1] / 2];
				maps[mem[(mem_start + mem_len - 1) % mem.length][0] / 2 - 2][mem[(mem_start
						+ mem_len - 1)
						% mem.length][1] / 2] = 0;
				break;
			case 1:
				maps[mem[(mem_start + mem_len - 1) % mem.length][0] / 2][mem[(mem_start
						+ mem_len - 1)
						% mem.length][1] / 2 - 1] = maps[mem[(mem_start + mem_len - 1)
						% mem.length][0] / 2][mem[(mem_start + mem_len - 1)
						% mem.length][1] / 2 - 2];
				maps[mem[(mem_start + mem_len - 1) % mem.length][0] / 2][mem[(mem_start
						+ mem_len - 1)
						% mem.length][1] / 2 - 2] = 0;
				break;
			case 2:
				maps[mem[(mem_start + mem_len - 1) % mem.length][0] / 2 + 1][mem[(mem_start
						+ mem_len - 1)
						% mem.length][1] / 2] = maps[mem[(mem_start + mem_len - 1)
						% mem.length][0] / 2 + 2][mem[(mem_start + mem_len - 1)
						% mem.length][1] / 2];
				maps[mem[(mem_start + mem_len - 1) % mem.length][0] / 2 + 2][mem[(mem_start
						+ mem_len - 1)
						% mem.length][1] / 2] = 0;
				break;
			case 3:

				maps[mem[(mem_start + mem_len - 1) % mem.length][0] / 2][mem[(mem_start
						+ mem_len - 1)
						% mem.length][1] / 2 + 1] = maps[mem[(mem_start + mem_len - 1)
						% mem.length][0] / 2][mem[(mem_start + mem_len - 1)
						% mem.length][1] / 2 + 2];
				maps[mem[(mem_start + mem_len - 1) % mem.length][0] / 2][mem[(mem_start
						+ mem_len - 1)
						% mem.length][1] / 2 + 2] = 0;
				break;
			}
		}

		// The newest entry is at (mem_start + mem_len - 1) % mem.length. The man returns to that
		// position and facing.
		man_x = mem[(mem_start + mem_len - 1) % mem.length][0];
		man_y = mem[(mem_start + mem_len - 1) % mem.length][1];
		man_dir = mem[(mem_start + mem_len - 1) % mem.length][2];

		mem_len--;

		modifyOff();
		repaint();
		serviceRepaints();
	}

	/**
	 * With gameRun false, the run loop exits on its next check and paint draws nothing from then
	 * on.
	 */
	void clear() {
		gameRun = false;
		System.out.println(211);

		if (imgs != null) {
			for (int i = 0; i < imgs.length; i++) {
				imgs[i] = null;
			}
			imgs = null;
		}

		System.out.println(212);
		mans = null;
		menu = null;
		System.gc();
	}

	/**
	 * Centres the camera on the man, then clamps. The lower clamp to 0 runs last, so it wins on
	 * small maps: with map_height 8 and a 208 px screen, the upper limit is 162 + 11 - 208 = -35,
	 * so off_y becomes 0.
	 */
	void modifyOff() {
		off_x = man_x * CELL_WIDTH / 2 - getWidth() / 2;
		off_y = man_y * CELL_HEIGHT / 2 - getHeight() / 2;
		if (off_x > (map_wid + 1) * CELL_WIDTH + CELL_ORIGIN_X - getWidth()) {
			off_x = (map_wid + 1) * CELL_WIDTH + CELL_ORIGIN_X - getWidth();

		}
		if (off_y > (map_height + 1) * CELL_HEIGHT + CELL_ORIGIN_Y - 26
				- getHeight()) {
			off_y = (map_height + 1) * CELL_HEIGHT + CELL_ORIGIN_Y - 26
					- getHeight();
		}

		if (off_x < 0) {
			off_x = 0;
		}
		if (off_y < 0) {
			off_y = 0;
		}
	}

	/**
	 * Same clamping as modifyOff, but centred on the view cursor instead of the man.
	 */
	void modifyView() {
		off_x = view_x * CELL_WIDTH / 2 - getWidth() / 2;
		off_y = view_y * CELL_HEIGHT / 2 - getHeight() / 2;
		if (off_x > (map_wid + 1) * CELL_WIDTH + CELL_ORIGIN_X - getWidth()) {
			off_x = (map_wid + 1) * CELL_WIDTH + CELL_ORIGIN_X - getWidth();

		}
		if (off_y > (map_height + 1) * CELL_HEIGHT + CELL_ORIGIN_Y - 26
				- getHeight()) {
			off_y = (map_height + 1) * CELL_HEIGHT + CELL_ORIGIN_Y - 26
					- getHeight();
		}

		if (off_x < 0) {
			off_x = 0;
		}
		if (off_y < 0) {
			off_y = 0;
		}
	}
}
