/**
 * Holds a group id, its count and timer from group stats 3 and 2, and a given delay.
 */
public final class Spawner {

   int count;
   int timer;
   int delay;
   int groupId;

   public Spawner(int groupIndex, int timeDelay) {
      groupId = groupIndex;
      count = GameCanvas.getGroupStat(groupIndex, 3);
      delay = timeDelay;
      timer = GameCanvas.getGroupStat(groupIndex, 2);
   }
}
