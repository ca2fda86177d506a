package com.game.core;

import java.io.DataInputStream;

public class AnimationSet {
	short imageId;
	short frame0;
	short frame1;
	short frame2;
	short frame3;
	short extraFrame;
	int spriteCount;

	public short getFrame(int d) {
		short f = 0;
		switch (d) {
		case 0:
			f = this.frame0;
			break;
		case 1:
			f = this.frame1;
			break;
		case 2:
			f = this.frame2;
			break;
		case 3:
			f = this.frame3;
			break;
		default:
			// Unknown directions fall back to the facing 1 frame.
			f = this.frame1;
		}
		return f;
	}

	void load(String resName) {
		try {
			WorldManager mm = WorldManager.getInstance();
			DataInputStream dis = mm.openRoleStream(resName);
			dis.readShort();
			dis.readUTF();
			// The stream must hold a PositionBonus here, or the cast throws and the error is
			// printed.
			PositionBonus mp = (PositionBonus) MotionPattern.read(dis);
			this.imageId = mp.step;
			AnimManager am = AnimManager.getInstance();

			// Called for its side effect of loading the image before frames are looked up.
			am.getAnim(this.imageId);
			this.frame0 = mp.lookup(0, 0);
			this.frame1 = mp.lookup(0, 1);
			this.frame2 = mp.lookup(0, 2);
			this.frame3 = mp.lookup(0, 3);

			PositionBonus sp = (PositionBonus) MotionPattern.read(dis);
			// A null second pattern leaves extraFrame at 0.
			if (sp != null) {
				this.extraFrame = sp.lookup(0, 0);
			}
			dis.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
