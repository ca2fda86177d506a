/*
 * A map actor that shows an interaction icon above itself while the hero is close and facing it.
 * onTick runs updatePrompt, which sets the moving flag. render then draws the shared icon sprite
 * over the actor while that flag is set. getTarget picks pathTarget in phase 2 and pathAlt
 * otherwise. The animation field must be set before start or activate, since both read frames from
 * it.
 */
package com.game.core;

public class NpcActor extends RoutedSprite {
	public AnimationSet animation;
	ScriptRunner pathTarget;
	ScriptRunner pathAlt;

	public NpcActor(String identifier, int x, int y) {
		this.label = identifier;
		this.worldX = x;
		this.worldY = y;
	}

	private void paintPrompt(javax.microedition.lcdui.Graphics g, int offX, int offY) {
		// Reuses the world's shared bounds object rather than allocating one per frame.
		Rect bounds = WorldManager.getInstance().entityBounds;
		fillHitBounds(bounds);
		if (this.moving) {
			Game.gameScreen.iconSprite.worldX = this.worldX;
			Game.gameScreen.iconSprite.worldY = (this.worldY - bounds.height());
			Game.gameScreen.iconSprite.render(g, offX, offY);
			Game.gameScreen.iconSprite.advanceTick();
			// The icon keeps animating each frame with no action at its last tick.
			if (Game.gameScreen.iconSprite.isAtLastTick()) {
				;
			}
		}
	}

	private void updatePrompt() {
		// The prompt is hidden while a script is still running, while disabled, without a target,
		// or with empty hit bounds.
		if ((Game.currentScript != null) && (!Game.currentScript.isDone())) {
			this.moving = false;
			return;
		}
		if (!this.enabled) {
			this.moving = false;
			return;
		}
		ScriptRunner script = getTarget();
		if (script == null) {
			this.moving = false;
			return;
		}
		Rect bounds = new Rect();
		fillHitBounds(bounds);
		if (bounds.isEmpty()) {
			this.moving = false;
			return;
		}
		int facing = Game.hero.direction;
		int heroX = Game.hero.worldX;
		int heroY = Game.hero.worldY;
		Rect probe = new Rect();
		// The probe box comes from the hero position; a hero at (100, 50) passes 92, 42, 116, 58.
		probe.set(heroX - 8, heroY - 8, heroX + 16, heroY + 8);
		// Hit bounds are relative to the actor until moved to world coordinates here.
		bounds.translate(this.worldX, this.worldY);
		if (!bounds.intersects(probe)) {
			this.moving = false;
			return;
		}
		// the hero must face this actor or overlap it
		if (((facing == 0) && (this.worldY <= heroY))
				|| ((facing == 1) && (this.worldY >= heroY))
				|| ((facing == 2) && (this.worldX <= heroX))
				|| ((facing == 3) && (this.worldX >= heroX))
				|| ((bounds.overlapY(probe) > probe.height()) && (bounds.overlapX(probe) > probe.width()))) {
			// Resets the icon animation only when the prompt first appears, so it is not restarted
			// every tick.
			if (!this.moving) {
				this.moving = true;
				Game.gameScreen.iconSprite.worldX = this.worldX;
				Game.gameScreen.iconSprite.worldY = (this.worldY - bounds.height());
				Game.gameScreen.iconSprite.resetAnim();
			}
		} else
			this.moving = false;
	}

	/**
	 * onStart picks the frame, activate binds the image and picks it again, and reset runs last.
	 */
	void start() {
		onStart();
		activate(true);
		reset();
	}

	public void moveTo(int newX, int newY) {
		Game.groundLayer.moveTo(this, newX, newY);
	}

	public void setTargets(ScriptRunner target, ScriptRunner alt) {
		this.pathTarget = target;
		this.pathAlt = alt;
	}

	public void render(javax.microedition.lcdui.Graphics g, int offX, int offY) {
		renderAt(g, offX, offY);
		paintPrompt(g, offX, offY);
	}

	void activate(boolean register) {
		if (register) {
			// Binding to the image id happens only when register is true; updateDirection passes
			// false just to refresh the frame.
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
		return this.phase == 2 ? this.pathTarget : this.pathAlt;
	}

	public boolean isBusy() {
		return this.phase != 2;
	}

	public void onStart() {
		// Phase 2 uses the frame for the current direction; other phases show extraFrame.
		if (this.phase == 2)
			this.animId = this.animation.getFrame(this.direction);
		else
			this.animId = this.animation.extraFrame;
		resetAnim();
	}

	public void onTick() {
		updatePrompt();
	}
}
