// Stands in for the OAID SDK's holder of the device's advertising ids.
package com.bun.supplier;

public interface IdSupplier {

    String getOAID();

    String getVAID();

    String getAAID();
}
