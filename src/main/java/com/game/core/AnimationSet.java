/*
 * Maps four facing directions to the frame ids of one animation image, loaded from a role stream.
 * load skips a header short and string, then reads a PositionBonus pattern: its step gives the
 * image id, and lookup(0, d) gives the frame for each direction d from 0 to 3. An optional second
 * pattern supplies extraFrame. getFrame then picks a frame by direction.
 */
package com.game.core;

import java.io.DataInputStream;

public class AnimationSet {
	short imageId;
	short upFacingFrame;
	short downFacingFrame;
	short leftFacingFrame;
	short rightFacingFrame;
	short extraFrame;
	int spriteCount;

	public short getFrame(int direction) {
		short frame = 0;
		switch (direction) {
		case 0:
			frame = this.upFacingFrame;
			break;
		case 1:
			frame = this.downFacingFrame;
			break;
		case 2:
			frame = this.leftFacingFrame;
			break;
		case 3:
			frame = this.rightFacingFrame;
			break;
		// Any direction outside 0 to 3 falls back to the down frame.
		default:
			frame = this.downFacingFrame;
		}
		return frame;
	}

	void load(String fileName) {
		try {
			WorldManager world = WorldManager.getInstance();
			DataInputStream stream = world.openRoleStream(fileName);
			stream.readShort();
			stream.readUTF();
			// The cast fails if the stream holds another MotionPattern subtype. That failure is
			// caught below and leaves the frames unset.
			PositionBonus pattern = (PositionBonus) MotionPattern.read(stream);
			this.imageId = pattern.step;
			AnimManager animManager = AnimManager.getInstance();

			animManager.getAnim(this.imageId);
			this.upFacingFrame = pattern.lookup(0, 0);
			this.downFacingFrame = pattern.lookup(0, 1);
			this.leftFacingFrame = pattern.lookup(0, 2);
			this.rightFacingFrame = pattern.lookup(0, 3);

			PositionBonus extraPattern = (PositionBonus) MotionPattern.read(stream);
			if (extraPattern != null) {
				this.extraFrame = extraPattern.lookup(0, 0);
			}
			stream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
