package c;

import android.app.Notification;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * Binder interface for posting notifications over the notification side channel.
 */
public interface INotificationSideChannel extends IInterface {

    /**
     * Stub implementation for INotificationSideChannel. Use
     * Stub.asInterface to create an INotificationSideChannel based on a given IBinder.
     */
    abstract class Stub extends Binder implements INotificationSideChannel {
        /**
         * Get the interface class associated with a given IBinder.
         * *
         * If the binder is null, returns null;
         * If the binder is local, returns the binder's query-ed interface directly;
         * Otherwise, returns a new INotificationSideChannel.Stub.Proxy wrapping the IBinder
         * instead.
         * *
         * @param obj The IBinder to get the interface for.
         * @return A INotificationSideChannel interface, of null if the IBinder argument is null.
         */

        public static INotificationSideChannel asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }

            // A binder in the same process returns its own local object here.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // A local object of the right type is used directly, so calls skip parceling.
            if (iin != null && iin instanceof INotificationSideChannel) {
                return (INotificationSideChannel) iin;
            }

            // Otherwise the binder is wrapped so that each call is marshalled into a transaction.
            return new Proxy(obj);
        }

        private static class Proxy implements INotificationSideChannel {
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void notify(String packageName, int id, String tag, Notification notification)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    // The interface token goes first, and the following writes must match the
                    // order the receiving side reads them.
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(packageName);
                    data.writeInt(id);
                    data.writeString(tag);

                    // A 1 or 0 presence marker precedes the notification, so null can be sent and
                    // read back.
                    ParcelUtils.writeNullableParcelable(data, notification, 0);
                    // FLAG_ONEWAY returns without waiting, so no reply parcel is passed and no
                    // remote result comes back.
                    remote.transact(IBinder.FIRST_CALL_TRANSACTION, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    // Recycling in finally returns the parcel even when transact throws.
                    data.recycle();
                }
            }
        }
    }

    abstract class ParcelUtils {
        private static void writeNullableParcelable(Parcel parcel, Parcelable value, int parcelableFlags) {
            if (value != null) {
                parcel.writeInt(1);
                value.writeToParcel(parcel, parcelableFlags);
            } else {
                parcel.writeInt(0);
            }
        }
    }

    /**
     * Resolves to android.support.v4.app.INotificationSideChannel, and both ends must use the same
     * descriptor.
     */
    public static final String DESCRIPTOR = "android$support$v4$app$INotificationSideChannel".replace('$', '.');

    /**
     * Posts a notification over the side channel as a one-way call.
     *
     * @param packageName Package name posting the notification
     * @param id          Notification id from the package's space
     * @param tag         tag of the notification from the package's space
     * @param notification notification object to post
     */

    void notify(String packageName, int id, String tag, Notification notification)
            throws RemoteException;
}
