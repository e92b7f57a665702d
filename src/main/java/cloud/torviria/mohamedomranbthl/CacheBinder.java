package cloud.torviria.mohamedomranbthl;

import android.app.Service;

/**
 * The binder AudioCacheService returns from onBind; clients read the service through
 * ServiceBinder.serviceReference.
 */
public class CacheBinder<T extends Service> extends ServiceBinder {

    public CacheBinder(T service) {
        super(service);
    }
}
