package com.game.core;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Registry of every quest loaded from "/m.mission", keyed by each quest's category and iterated in
 * map order for save, load and listing.
 */
public class MissionManager
{
  private static MissionManager instance = null;
  ShortSortedMap missions;

  private MissionManager()
  {
    loadMissions();
  }

  /**
   * Builds an empty quest of the subclass for a type code and stores the code in progress; codes
   * outside 1 to 5 give null.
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
      // The file is a short count followed by, per quest, a short type code and that quest's own
      // data; any read error stops loading and keeps the quests read so far.
      DataInputStream stream = GfxUtil.openDataStream("/m.mission");
      short count = stream.readShort();
      this.missions = new ShortSortedMap(count);
      for (int j = 0; ; j++)
      {
        if (j >= count)
          return;
        // An unknown type code yields null here, so load throws and the rest of the file is
        // skipped.
        Quest mission = createMission(stream.readShort());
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

  /**
   * State is read in map order with no count or keys, so it only lines up with data written by
   * writeState over the same mission set.
   */
  public void readState(DataInputStream stream)
  {
    int i = this.missions.size();
    for (int j = 0; j < i; j++)
    {
      Quest mission = (Quest)this.missions.valueAt(j);
      mission.loadState(stream);
    }
  }

  public void writeState(DataOutputStream stream)
  {
    int i = this.missions.size();
    for (int j = 0; j < i; j++)
    {
      Quest mission = (Quest)this.missions.valueAt(j);
      mission.save(stream);
    }
  }

  public void updateMissions()
  {
    int i = this.missions.size();
    for (int j = 0; j < i; j++)
    {
      Quest mission = (Quest)this.missions.valueAt(j);
      if (mission.dirty)
        mission.onFinish();
    }
  }

  public void resetMissions()
  {
    int i = this.missions.size();
    for (int j = 0; j < i; j++)
    {
      Quest mission = (Quest)this.missions.valueAt(j);
      mission.reset();
      mission.dirty = false;
    }
  }

  /**
   * Returns the remaining value of the first main quest with dirty set, or -1 if none.
   */
  public int getActiveMissionId()
  {
    int i = this.missions.size();
    for (int j = 0; j < i; j++)
    {
      Quest mission = (Quest)this.missions.valueAt(j);
      if ((mission.mainQuest) && (mission.dirty))
        return mission.getRemaining();
    }
    return -1;
  }

  /**
   * Two passes: the first counts main quests to size the array exactly, the second fills it in map
   * order.
   */
  public Quest[] getVisibleMissions()
  {
    int i = 0;
    int j = this.missions.size();
    int k = 0;
    for (int m = 0; m < j; m++)
    {
      Quest mission = (Quest)this.missions.valueAt(m);
      if (mission.mainQuest)
        k++;
    }
    Quest[] visible = new Quest[k];
    int m = this.missions.size();
    int n = 0;
    for (int i1 = i; ; i1++)
    {
      if (i1 >= m)
        return visible;
      Quest mission = (Quest)this.missions.valueAt(i1);
      if (mission.mainQuest)
      {
        visible[n] = mission;
        ++n;
      }
    }
  }

  /**
   * Lists non-main quests as dirty ones first, then done ones, then the rest; each quest lands in
   * exactly one group because the three tests are exclusive. Returns null when there are no
   * non-main quests.
   */
  public Quest[] getSortedMissions()
  {
    Quest[] done = null;
    Quest[] active = null;
    int i = this.missions.size();
    int j = 0;
    int k = 0;
    int m = 0;
    int n = 0;
    for (int i1 = 0; i1 < i; )
    {
      Quest mission = (Quest)this.missions.valueAt(i1);
      if (!mission.mainQuest)
      {
        ++n;
        if ((!mission.dirty) && (mission.done))
          m++;
        if (mission.dirty)
          k++;
        if ((!mission.dirty) && (!mission.done))
          j++;
      }
      ++i1;
    }
    // Example: 2 dirty, 1 done and 3 other quests give a 6-entry array with dirty at 0 to 1, done
    // at 2 and the rest at 3 to 5.
    if (n != 0)
    {
      done = new Quest[m];
      active = new Quest[k];
      Quest[] pending = new Quest[j];
      int i2 = this.missions.size();
      int i3 = 0;
      int i4 = 0;
      int i5 = 0;
      n = 0;
      for (int i6 = 0; i6 < i2; i6++)
      {
        Quest mission = (Quest)this.missions.valueAt(i6);
        if (!mission.mainQuest)
        {
          n++;
          if ((!mission.dirty) && (mission.done))
          {
            done[i5] = mission;
            i5++;
          }
          if (mission.dirty)
          {
            active[i4] = mission;
            i4++;
          }
          if ((!mission.dirty) && (!mission.done))
          {
            pending[i3] = mission;
            i3++;
          }
        }
      }
      Quest[] sorted = new Quest[n];
      System.arraycopy(active, 0, sorted, 0, active.length);
      System.arraycopy(done, 0, sorted, active.length, done.length);
      System.arraycopy(pending, 0, sorted, active.length + done.length, pending.length);
      done = sorted;
    }
    return done;
  }
}
