package com.game.core;

/**
 * A map actor that shows a prompt cursor when the hero can interact with it.
 */
public class NpcActor extends RoutedSprite {
	public AnimationSet animation;
	ScriptRunner pathTarget;
	ScriptRunner pathAlt;

	public NpcActor(String identifier, int x, int y) {
		this.label = identifier;
		this.worldX = x;
		this.worldY = y;
	}

	private void paintDialog(javax.microedition.lcdui.Graphics g, int offX, int offY) {
		Rect b = WorldManager.getInstance().entityBounds;
		fillHitBounds(b);
		if (this.moving) {
			Game.gameScreen.iconSprite.worldX = this.worldX;
			Game.gameScreen.iconSprite.worldY = (this.worldY - b.height());
			Game.gameScreen.iconSprite.render(g, offX, offY);
			Game.gameScreen.iconSprite.advanceTick();
			if (Game.gameScreen.iconSprite.isAtLastTick()) {
				;
			}
		}
	}

	private void updateTrigger() {
		// While an unfinished script runs or the actor is disabled, no prompt is shown.
		if ((Game.currentScript != null) && (!Game.currentScript.isDone())) {
			this.moving = false;
			return;
		}
		if (!this.enabled) {
			this.moving = false;
			return;
		}
		ScriptRunner mc = getTarget();
		if (mc == null) {
			this.moving = false;
			return;
		}
		Rect b = new Rect();
		fillHitBounds(b);
		if (b.isEmpty()) {
			this.moving = false;
			return;
		}
		int dir = Game.hero.direction;
		int monsterX = Game.hero.worldX;
		int monsterY = Game.hero.worldY;
		Rect d = new Rect();
		// The hero's probe box spans 8 left to 16 right and 8 above to 8 below its position.
		d.set(monsterX - 8, monsterY - 8, monsterX + 16, monsterY + 8);
		b.translate(this.worldX, this.worldY);
		if (!b.intersects(d)) {
			this.moving = false;
			return;
		}
		// the hero must face this actor or overlap it
		if (((dir == 0) && (this.worldY <= monsterY))
				|| ((dir == 1) && (this.worldY >= monsterY))
				|| ((dir == 2) && (this.worldX <= monsterX))
				|| ((dir == 3) && (this.worldX >= monsterX))
				|| ((b.overlapY(d) > d.height()) && (b.overlapX(d) > d.width()))) {
			// The cursor animation restarts only when the prompt first appears, not on every tick.
			if (!this.moving) {
				this.moving = true;
				Game.gameScreen.iconSprite.worldX = this.worldX;
				Game.gameScreen.iconSprite.worldY = (this.worldY - b.height());
				Game.gameScreen.iconSprite.resetAnim();
			}
		} else
			this.moving = false;
	}

	void start() {
		onStart();
		activate(true);
		reset();
	}

	public void moveTo(int newX, int newY) {
		Game.groundLayer.moveTo(this, newX, newY);
	}

	public void setTargets(ScriptRunner t1, ScriptRunner t2) {
		this.pathTarget = t1;
		this.pathAlt = t2;
	}

	public void render(javax.microedition.lcdui.Graphics g, int offX, int offY) {
		renderAt(g, offX, offY);
		paintDialog(g, offX, offY);
	}

	/**
	 * Passing true also binds the actor to its image in AnimManager; updateDirection skips that.
	 */
	void activate(boolean register) {
		if (register) {
			AnimManager.getInstance().bindAnim(this.animation.imageId, this);
		}
		this.animId = this.animation.getFrame(this.direction);
		this.progress = 0;
		resetAnim();
	}

	void updateDirection() {
		activate(false);
	}

	public ScriptRunner getTarget() {
		// Phase 2 selects pathTarget; every other phase selects pathAlt.
		return this.phase == 2 ? this.pathTarget : this.pathAlt;
	}

	public boolean isBusy() {
		return this.phase != 2;
	}

	public void onStart() {
		if (this.phase == 2)
			this.animId = this.animation.getFrame(this.direction);
		else
			this.animId = this.animation.extraFrame;
		resetAnim();
	}

	public void onTick() {
		updateTrigger();
	}
}
