/*
 * Loads the missions from the bundled mission file into a singleton on first use, keyed by
 * category, and gives callers filtered views of them. readState and writeState walk the missions
 * by index, so a saved state only fits the same mission file and order. Main quests are listed by
 * getVisibleMissions, while getSortedMissions orders the rest by status.
 */
package com.game.core;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public class MissionManager
{
  private static MissionManager instance = null;
  ShortSortedMap missions;

  private MissionManager()
  {
    loadMissions();
  }

  /**
   * Maps type codes 1 to 5 to Quest subclasses and records the code in progress; any other code
   * gives null.
   */
  public static Quest createMission(int type)
  {
    Quest mission = null;
    switch (type)
    {
    case 2:
      mission = new DialogNode();
      break;
    case 1:
      mission = new TaskList();
      break;
    case 4:
      mission = new CompositeNode();
      break;
    case 3:
      mission = new TextMission();
      break;
    case 5:
      mission = new CollectGoal();
    }
    if (mission != null)
      mission.progress = type;
    return mission;
  }

  public static MissionManager getInstance()
  {
    if (instance == null)
      instance = new MissionManager();
    return instance;
  }

  private void loadMissions()
  {
    try
    {
      // File layout: a mission count, then for each mission a type code followed by that mission's
      // own data.
      DataInputStream stream = GfxUtil.openDataStream("/m.mission");
      short count = stream.readShort();
      this.missions = new ShortSortedMap(count);
      for (int index = 0; ; index++)
      {
        if (index >= count)
          return;
        Quest mission = createMission(stream.readShort());
        // A type that createMission does not know yields null here, so the exception ends loading
        // at that entry and only earlier missions are stored; failures are printed, not thrown.
        mission.load(stream);
        this.missions.put(mission.category, mission);
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  public Quest getMission(short key)
  {
    Quest mission;
    if (this.missions.get(key) == null)
      mission = null;
    else
      mission = (Quest)this.missions.get(key);
    return mission;
  }

  public void readState(DataInputStream stream)
  {
    int size = this.missions.size();
    // One record per mission in map order, matching writeState.
    for (int index = 0; index < size; index++)
    {
      Quest mission = (Quest)this.missions.valueAt(index);
      mission.loadState(stream);
    }
  }

  public void writeState(DataOutputStream stream)
  {
    int size = this.missions.size();
    for (int index = 0; index < size; index++)
    {
      Quest mission = (Quest)this.missions.valueAt(index);
      mission.save(stream);
    }
  }

  public void updateMissions()
  {
    int size = this.missions.size();
    for (int index = 0; index < size; index++)
    {
      Quest mission = (Quest)this.missions.valueAt(index);
      // Only missions flagged dirty get onFinish on each update.
      if (mission.dirty)
        mission.onFinish();
    }
  }

  public void resetMissions()
  {
    int size = this.missions.size();
    for (int index = 0; index < size; index++)
    {
      Quest mission = (Quest)this.missions.valueAt(index);
      mission.reset();
      mission.dirty = false;
    }
  }

  public int getActiveMissionId()
  {
    int size = this.missions.size();
    for (int index = 0; index < size; index++)
    {
      Quest mission = (Quest)this.missions.valueAt(index);
      if ((mission.mainQuest) && (mission.dirty))
        return mission.getRemaining();
    }
    return -1;
  }

  public Quest[] getVisibleMissions()
  {
    int start = 0;
    int size = this.missions.size();
    int mainCount = 0;
    for (int index = 0; index < size; index++)
    {
      Quest mission = (Quest)this.missions.valueAt(index);
      if (mission.mainQuest)
        mainCount++;
    }
    // Sized by the first pass, so the second pass fills it exactly with main quests in map order.
    Quest[] visible = new Quest[mainCount];
    int total = this.missions.size();
    int filled = 0;
    for (int index = start; ; index++)
    {
      if (index >= total)
        return visible;
      Quest mission = (Quest)this.missions.valueAt(index);
      if (mission.mainQuest)
      {
        visible[filled] = mission;
        ++filled;
      }
    }
  }

  public Quest[] getSortedMissions()
  {
    Quest[] done = null;
    Quest[] active = null;
    int missionCount = this.missions.size();
    int pendingCount = 0;
    int activeCount = 0;
    int doneCount = 0;
    int total = 0;
    for (int index = 0; index < missionCount; )
    {
      Quest mission = (Quest)this.missions.valueAt(index);
      if (!mission.mainQuest)
      {
        ++total;
        // Each non-main mission falls into exactly one group: dirty counts as active, otherwise it
        // is done or pending by its done flag.
        if ((!mission.dirty) && (mission.done))
          doneCount++;
        if (mission.dirty)
          activeCount++;
        if ((!mission.dirty) && (!mission.done))
          pendingCount++;
      }
      ++index;
    }
    // With no non-main missions this returns null rather than an empty array.
    if (total != 0)
    {
      done = new Quest[doneCount];
      active = new Quest[activeCount];
      Quest[] pending = new Quest[pendingCount];
      int size = this.missions.size();
      int pendingFilled = 0;
      int activeFilled = 0;
      int doneFilled = 0;
      total = 0;
      for (int index = 0; index < size; index++)
      {
        Quest mission = (Quest)this.missions.valueAt(index);
        if (!mission.mainQuest)
        {
          total++;
          if ((!mission.dirty) && (mission.done))
          {
            done[doneFilled] = mission;
            doneFilled++;
          }
          if (mission.dirty)
          {
            active[activeFilled] = mission;
            activeFilled++;
          }
          if ((!mission.dirty) && (!mission.done))
          {
            pending[pendingFilled] = mission;
            pendingFilled++;
          }
        }
      }
      // Active missions come first, then done, then pending; for example, 2 active, 1 done and 3
      // pending fill indices 0-1, 2 and 3-5.
      Quest[] sorted = new Quest[total];
      System.arraycopy(active, 0, sorted, 0, active.length);
      System.arraycopy(done, 0, sorted, active.length, done.length);
      System.arraycopy(pending, 0, sorted, active.length + done.length, pending.length);
      done = sorted;
    }
    return done;
  }
}
