package cloud.torviria.mohamedomranbthl;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service returns from onBind; a bound client reads the service from it.
 */
public class ServiceBinder extends Binder {

    public final WeakReference<Service> serviceReference;

    public ServiceBinder(Service service) {
        serviceReference = new WeakReference<>(service);
    }
}
