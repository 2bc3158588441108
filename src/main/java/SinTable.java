/**
 * sin(i degrees) * 100000 for i = 0..90, read by GameObject.setAngle.
 */
public final class SinTable {

   static final int[] values = new int[91];

   static {
      for (int i = 0; i < values.length; i++) {
         // Example: i = 30 gives 50000 and i = 90 gives 100000.
         values[i] = (int) Math.round(Math.sin(Math.toRadians(i)) * 100000);
      }
   }
}
