/*
 * Singleton that plays one looping background track from the app's assets through an Android
 * MediaPlayer. play and readState record the wanted track and set pendingLoad. tick, called each
 * frame, applies that track through restoreTrack, and otherwise keeps it running through
 * resumeTrack, which creates the player on demand. Volume is a level from 0 to 5 mapped to
 * MediaPlayer gain, and the enabled flag gates starting playback.
 */
package com.game.core;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileDescriptor;

public class MusicPlayer
{
  private static MusicPlayer instance = null;
  boolean paused;
  public boolean playing;
  public String currentTrack;
  int skipCount;
  int updateCount;
  private boolean pendingLoad;
  private String savedTrack;
  public boolean enabled = true;
  public int volumeLevel = 3;
  public float volume = 0.5F;
  private MediaPlayer player;

  private MusicPlayer()
  {
  }

  public static synchronized MusicPlayer getInstance()
  {
    if (instance == null)
      instance = new MusicPlayer();
    return instance;
  }

  private void startTrack(String track, String mimeType)
  {
    this.currentTrack = track;
    if (track.indexOf(".ogg") != -1);
    getMimeType();
    try
    {
      // Any earlier player is stopped and dropped so only one MediaPlayer is held; any failure in
      // this block turns music off by clearing enabled.
      stopPlayer();
      this.player = new MediaPlayer();
      AssetFileDescriptor assetDescriptor = GameMain.assets.openFd(track);
      FileDescriptor fileDescriptor = assetDescriptor.getFileDescriptor();
      // An asset descriptor can point into a packed file, so its start offset and length are
      // passed along with it.
      this.player.setDataSource(fileDescriptor, assetDescriptor.getStartOffset(), assetDescriptor.getLength());
      this.player.prepare();
      this.player.setLooping(true);
      Thread.sleep(20L);
      Thread.sleep(20L);
      setVolumeLevel(this.volumeLevel);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      this.enabled = false;
    }
  }

  private void playTrack(String track, String mimeType, int loopCount)
  {
    // A new player is only made when none exists or the track changes; asking for the current
    // track again does nothing.
    if ((this.player == null) || (track == null) || (!track.equals(this.currentTrack)))
    {
      startTrack(track, mimeType);
      setLoop(loopCount);
    }
  }

  private void setLoop(int loopCount)
  {
    if (this.player != null)
      try
      {
        int count = loopCount;
        // Counts 0 and -1 both loop forever; any other count turns looping off.
        if (loopCount == 0)
          count = -1;
        this.player.setLooping(count == -1);
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
  }

  private String getMimeType()
  {
    return "audio/midi";
  }

  private void resumeTrack()
  {
    if (this.currentTrack != null)
      if (this.player == null)
      {
        playTrack(this.currentTrack, "audio/midi", -1);
        this.playing = false;
        resume();
      }
      else if (!this.playing)
      {
        resume();
      }
  }

  private void restoreTrack()
  {
    this.pendingLoad = false;
    // When music is off or no player exists, only the name is set so a later resumeTrack starts
    // it; a different track that is already loaded is stopped so resumeTrack loads the new one.
    if (!this.enabled)
      this.currentTrack = this.savedTrack;
    else if (this.player == null)
      this.currentTrack = this.savedTrack;
    else if ((this.savedTrack != null) && (!this.savedTrack.equals(this.currentTrack)))
    {
      stopPlayer();
      this.currentTrack = this.savedTrack;
    }
  }

  public void setVolumeLevel(int level)
  {
    if (this.player == null)
    {
      this.enabled = true;
      resumeTrack();
    }
    this.volumeLevel = level;
    // Gain is the level times 20 percent, so level 3 gives 0.6; only nonzero levels set enabled.
    if (level == 0)
    {
      int percent = level * 20;
      this.volume = (percent / 100.0F);
      float gain = (level * 20) / 100.0F;
      if (this.player != null)
        this.player.setVolume(gain, gain);
    }
    else
    {
      this.enabled = true;
      int percent = level * 20;
      this.volume = (percent / 100.0F);
      float gain = (level * 20) / 100.0F;
      if (this.player != null)
        this.player.setVolume(gain, gain);
    }
  }

  void readState(DataInputStream stream)
  {
    try
    {
      this.pendingLoad = true;
      this.savedTrack = stream.readUTF();
    }
    catch (Exception e)
    {
    }
  }

  void writeState(DataOutputStream stream)
  {
    try
    {
      // A null track is written as an empty string, since writeUTF needs a value.
      if (this.savedTrack == null)
        stream.writeUTF("");
      else
        stream.writeUTF(this.savedTrack);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  public void play(String track, boolean loop)
  {
    if (track != null)
    {
      this.pendingLoad = true;
      this.savedTrack = track;
      playTrack(track, "audio/midi", -1);
    }
  }

  public void stop()
  {
    stopPlayer();
    if (this.player != null)
    {
      this.player.stop();
      this.player = null;
    }
    this.currentTrack = null;
  }

  public void volumeUp()
  {
    // Levels cycle: stepping up from 5 wraps to 0 and turns music off.
    if (this.volumeLevel < 5)
    {
      this.volumeLevel++;
      if (this.volumeLevel > 0)
        this.enabled = true;
    }
    else
    {
      this.volumeLevel = 0;
      this.enabled = false;
      stopPlayer();
    }
    setVolumeLevel(this.volumeLevel);
  }

  public void volumeDown()
  {
    // Stepping down to 0 turns music off; stepping down from 0 wraps to 5.
    if (this.volumeLevel > 0)
    {
      this.volumeLevel--;
      if (this.volumeLevel == 0)
      {
        this.enabled = false;
        stopPlayer();
      }
    }
    else
    {
      this.volumeLevel = 5;
      this.enabled = true;
    }
    setVolumeLevel(this.volumeLevel);
  }

  public void resume()
  {
    if ((this.enabled) && (this.player != null) && (!this.playing))
      try
      {
        // Nothing starts while paused, even when music is enabled.
        if (!this.paused)
        {
          this.player.start();
          this.playing = true;
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
  }

  public void release()
  {
    stopPlayer();
  }

  public void stopPlayer()
  {
    if (this.player != null)
      try
      {
        this.playing = false;
        this.player.stop();
        this.player = null;
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
  }

  public void tick()
  {
    this.updateCount++;
    // While paused nothing happens; otherwise skipCount frames are waited out before a pending
    // track change is applied or the track is resumed.
    if (!this.paused)
      if (this.skipCount > 0)
        this.skipCount--;
      else if (this.pendingLoad)
        restoreTrack();
      else if (this.enabled)
        resumeTrack();
  }

  public void pause()
  {
    // Only sets a flag: the MediaPlayer itself is not paused here, but tick and resume stop
    // acting.
    this.paused = true;
  }

  public void unpause()
  {
    this.paused = false;
    // Clearing playing lets the next tick's resumeTrack call start again.
    this.playing = false;
  }

  /**
   * Sound on (the script's sound switch): resume() and tick() may start the track again.
   */
  public void enable()
  {
    this.enabled = true;
  }

  /**
   * Sound off: resume() and tick() no longer start the track.
   */
  public void disable()
  {
    this.enabled = false;
  }
}
