/*
 * Builds a new Service on each zzb call, from a Context and a Client taken from the two stored
 * providers at that moment. create and the constructor only store the providers. The casts throw
 * ClassCastException if a provider yields a different type.
 */
package provider;

import android.content.Context;

import client.Client;

import com.google.android.gms.internal.ads.Cz0;
import com.google.android.gms.internal.ads.sz0;

public final class ServiceFactory implements sz0 {
   public final Cz0 contextProvider;
   public final Cz0 clientProvider;

   public static ServiceFactory create(Cz0 contextProvider, Cz0 clientProvider) {
      return new ServiceFactory(contextProvider, clientProvider);
   }

   @Override
   public Service zzb() {
      return createService((Context) this.contextProvider.zzb(), (Client) this.clientProvider.zzb());
   }

   public static Service createService(Context context, Client client) {
      return new Service(context, client);
   }

   public ServiceFactory(Cz0 contextProvider, Cz0 clientProvider) {
      this.contextProvider = contextProvider;
      this.clientProvider = clientProvider;
   }
}
