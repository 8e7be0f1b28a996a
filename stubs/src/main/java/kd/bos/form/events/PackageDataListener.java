// Stand-in for the host platform's package-data listener.
package kd.bos.form.events;

import kd.bos.entity.datamodel.events.PackageDataEvent;

public interface PackageDataListener {
    void packageData(PackageDataEvent e);
}
