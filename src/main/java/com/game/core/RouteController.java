/*
 * Runs a timed press minigame. selectRoutes() picks a list of waypoints and setState(stateRunning)
 * starts the clock. Each render() then draws the connecting lines, judges the current waypoint
 * through checkProgress() and draws the markers. hitCount is also the index of the waypoint being
 * judged: a matching press inside its time window advances it, while mistimed or missing presses
 * end the game through endGame(), as does clearing every waypoint. Input arrives through
 * onTouch(), setTouch() and setTouchId(), which hand it to an active camera or an open purchase
 * screen first.
 */
package com.game.core;

public class RouteController {
	
	AnimatedSprite player;
	int hitCount = 0;
	long startMillis = 0;
	int elapsedMillis = 0;
	final int modeIdle = 0;
	final int moveSpeed = 20;
	final int stepSize = 2;
	final int stepCount = 4;
	final int dirUp = 0;
	final int dirDown = 1;
	final int dirLeft = 2;
	final int dirRight = 3;
	final int stateStart = 0;
	final int stateRunning = 1;
	final int stateDone = 2;
	final int maxRoutes = 100;
	// each route: {x << 16 | y, animation offset, target time in ms, mode << 16 | frame}
	final int routesShort[][] = {
		{11796600, 0, 1500, 0},
		{17039480, 0, 3000, 0},
		{14418120, 0, 4500, 0},
	};
	
	final int routesMedium[][] = {
		{11796600, 0, 1500, 0},
		{17039480, 0, 3000, 0},
		{17039560, 0, 4500, 0},
		{11796680, 0, 6000, 0},
	};
	
	final int routesLong[][] = {
		{11796600, 0, 1500, 0},
		{17039480, 0, 3000, 0},
		{17039560, 0, 4500, 0},
		{11796680, 0, 6000, 0},
		{14418080, 0, 7500, 0},
	};
	
	int state;
	/**
	 * Null until selectRoutes() runs; checkProgress(), drawing and isTouched() all need it set.
	 */
	int[][] routes = null;
	final int routeCount = 3;
	final int hitRadius = 25;
	/**
	 * Half-width of the hit window in ms: a target of 1500 accepts presses from 1200 to 1800.
	 */
	final int hitTolerance = 300;
	int touchX = -1;
	int touchY = -1;
	/**
	 * Key code of the last press, or 0 when there is none; isTouched() compares it minus 48 with a
	 * route's code.
	 */
	private int touchId;
	
	public RouteController() {
		player = new AnimatedSprite();
		initPlayer();
		setState(stateStart);
	}
	
	private void drawSegment(javax.microedition.lcdui.Graphics g, int[] route) {
		// route[3] holds the marker's mode in the high half and its frame in the low half.
		int x = route[0] >> 16 & 0xFFFF;
		int y = route[0] & 0xFFFF;
		int targetTime = route[2];
		int animId = route[1];
		int mode = route[3] >> 16 & 0xFFFF;
		int frame = route[3] & 0xFFFF;
		// Idle markers alternate between frames 0 and 1 on each draw and show the countdown ring.
		if(mode == modeIdle) {
			player.frameTable.paint(g, animId + 0, frame, x, y, player);
			drawRing(g, x, y, targetTime);
			frame++;
			if(frame >= 2) {
				frame = 0;
			}
			route[3] = mode << 16 & 0xFFFF0000 | frame & 0xFFFF;
		}
		else if(mode == 1) {
			player.frameTable.paint(g, animId + 20, frame, x, y, player);
			if(++frame >= 4) {
				route[3] = 131072;
			} else {
				route[3] = mode << 16 & 0xFFFF0000 | frame & 0xFFFF;
			}
		}
		else if(mode == stepSize) {
			player.frameTable.paint(g, animId + 0, 0, x, y, player);
		}
	}
	
	private void drawRoutes(javax.microedition.lcdui.Graphics g) {
		for(int index = 1; index < routes.length; ++index) {
			int color = 16777215;
			int x = routes[index - 1][0] >> 16 & 0xFFFF;
			int y = routes[index - 1][0] & 0xFFFF;
			int nx = routes[index][0] >> 16 & 0xFFFF;
			int ny = routes[index][0] & 0xFFFF;
			// Segment i joins waypoints i-1 and i and takes the second colour once hitCount
			// reaches i.
			if(hitCount >= index) {
				color = 16776960;
			}
			g.setColor(color);
			g.drawLine(x, y, nx, ny);
			// The two offset copies thicken the line to three pixels.
			g.drawLine(x - 1, y - 1, nx - 1, ny - 1);
			g.drawLine(x + 1, y + 1, nx + 1, ny + 1);
		}
	}
	
	private void drawAllRoutes(javax.microedition.lcdui.Graphics g) {
		for(int i = 0; i < routes.length; ++i) {
			drawSegment(g, routes[i]);
		}
	}
	
	private void initPlayer() {
		try {
			player = new AnimatedSprite();
			// On failure the exception is printed and player stays unbound.
			AnimManager.getInstance().bindAnim((short)129, player);
			player.reset();
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	private void checkRoute(int index, int elapsed) {
		int[] route = routes[index];
		int targetTime = route[2];
		int touchCode = route[1];
		// A matching press within ±hitTolerance scores; a non-matching key inside the window, any
		// key before it, or no key after it ends the game. A key pressed after the window matches
		// no case and is ignored.
		if(elapsed >= targetTime - hitTolerance && elapsed <= targetTime + hitTolerance && isTouched(touchCode)) {
			// Switches the marker to mode 1 frame 0, and clearing touchId makes one press score
			// only once.
			route[3] = 65536;
			hitCount += 1;
			touchId = 0;
		}
		else if(elapsed >= targetTime - hitTolerance && elapsed <= targetTime + hitTolerance && touchId != 0 && !isTouched(touchCode)) {
			endGame();
		}
		else if(elapsed < targetTime - hitTolerance && touchId != 0) {
			endGame();
		}
		else if(elapsed > targetTime + hitTolerance && touchId == 0) {
			endGame();
		}
	}
	
	private void endGame() {
		Game.gameScreen.titleMode = false;
		// Releases the player's resources before the global reference is dropped, then notifies
		// the current script.
		Game.routeController.update();
		Game.routeController = null;
		if (Game.currentScript != null) {
			Game.currentScript.onEvent(0, 0, null);
		}
	}
	
	public void update() {
		player.register();
	}
	
	public void selectRoutes(int level) {
		switch(level) {
		case 3:
			// arraycopy copies row references, so routes shares its rows with the template tables,
			// and later writes to route[1] and route[3] change those tables too.
			routes = new int[routesLong.length][];
			System.arraycopy(routesLong, 0, routes, 0, routesLong.length);
			break;
		case 2:
			routes = new int[routesMedium.length][];
			System.arraycopy(routesMedium, 0, routes, 0, routesMedium.length);
			break;
		case 1:
		// Levels 0, 1 and 4 use the short list; any other level leaves routes as it was.
		case 4:
		case 0:
			routes = new int[routesShort.length][];
			System.arraycopy(routesShort, 0, routes, 0, routesShort.length);
			break;
		}
		for(int i = 0; i < routes.length; ++i) {
			// Each waypoint gets a fresh random code that a digit key press must match.
			routes[i][1] = Game.randomRange(0, 9);
		}
	}
	
	public void onTouch(int screenX, int screenY) {
		if (Game.gameScreen.camera.isActive()) {
			Game.gameScreen.camera.handlePointer(screenX, screenY);
		} else if (Game.purchaseScreen != null && Game.purchaseScreen.isOpen()) {
			Game.purchaseScreen.handlePointer(screenX, screenY);
		} else {
			setTouch(screenX, screenY);
		}
	}
	
	public void render(javax.microedition.lcdui.Graphics g) {
		drawRoutes(g);
		// Judging happens inside render, so the game advances at the paint rate.
		checkProgress();
		drawAllRoutes(g);
	}
	
	public void drawRing(javax.microedition.lcdui.Graphics g, int x, int y, int targetTime) {
		int radius = 25;
		if(targetTime - elapsedMillis <= 1500) {
			// The radius shrinks with the remaining time and is rounded down to even: 1500 ms left
			// gives 45 + 25 = 70, 100 ms gives 28, and under 100 ms gives 24, which hides the
			// ring.
			radius = (((targetTime - elapsedMillis) / 100 * 3 + radius) >> 1) << 1;
			if(radius >= 25) {
				g.setColor(268435455);
				g.drawArc(x - radius - 2, y - radius - 2, (radius << 1) + 4, (radius << 1) + 4, 0, 360);
				g.drawArc(x - radius - 1, y - radius - 1, (radius << 1) + 2, (radius << 1) + 2, 0, 360);
				g.drawArc(x - radius, y - radius, (radius << 1), (radius << 1), 0, 360);
			}
		}
	}
	
	public void checkProgress() {
		if(state == stateStart) {
			return;
		}
		// Every waypoint has been judged; the counter is bumped before the game ends.
		if(hitCount >= routes.length) {
			Game.addCounter("\u6e38\u620f\u7ed3\u675f", 1);
			endGame();
			return;
		}
		elapsedMillis = (int) (System.currentTimeMillis() - startMillis);
		checkRoute(hitCount, elapsedMillis);
		// Pointer input is cleared after each check, so a tap counts for one frame only; touchId
		// stays until a hit or setState() clears it.
		touchX = touchY = -1;
	}
	
	public void setState(int state) {
		this.state = state;
		hitCount = 0;
		elapsedMillis = 0;
		touchId = 0;
		// Only the running state records a start time; in stateStart, checkProgress() returns at
		// once.
		if(state != stateRunning) {
			return;
		}
		startMillis = System.currentTimeMillis();
	}
	
	public void setTouch(int touchX, int touchY) {
		if (!Game.gameScreen.camera.isActive() && (Game.purchaseScreen == null || !Game.purchaseScreen.isOpen())) {
			this.touchX = touchX;
			this.touchY = touchY;
		}
	}
	
	public void setTouchId(int touchId) {
		if (Game.gameScreen.camera.isActive()) {
			Game.gameScreen.camera.handleKey(touchId);
		} else {
			this.touchId = touchId;
		}
	}
	
	public boolean isTouched(int touchCode) {
		// Reads the waypoint at hitCount, which relies on checkProgress() having ensured hitCount
		// < routes.length.
		int x = routes[hitCount][0] >> 16 & 0xFFFF;
		int y = routes[hitCount][0] & 0xFFFF;
		// digit key matching the route's code, or a pointer hit inside its box
		if(touchId - 48 != touchCode) {
			// The pointer box is 50 by 50 and centred on the waypoint, starting at x - hitRadius.
			if(!Game.isInRect(touchX, touchY, x - hitRadius, y - hitRadius, 50, 50)) {
				return false;
			}
		}
		return true;
	}
}
