// Stands in for the OAID SDK's listener that receives the device's advertising ids.
package com.bun.supplier;

public interface IIdentifierListener {

    void OnSupport(boolean isSupport, IdSupplier supplier);
}
