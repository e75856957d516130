/*
 * Supplies Helper objects: zzb and newHelper each build a new Helper, while getInstance returns
 * the one shared factory kept in FactoryHolder.
 */
package provider;

import com.google.android.gms.internal.ads.sz0;

public final class InstanceFactory implements sz0 {
   @Override
   public Helper zzb() {
      return newHelper();
   }

   public static InstanceFactory getInstance() {
      return FactoryHolder.instance;
   }

   public static Helper newHelper() {
      return new Helper();
   }
}
