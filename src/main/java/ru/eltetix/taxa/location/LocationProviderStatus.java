/*
 * Mutable status holder that the provider writes through these setters, while listeners only see
 * it through the read-only ILocationProviderStatus interface.
 */
package ru.eltetix.taxa.location;

class LocationProviderStatus implements ILocationProviderStatus {
    private boolean IsActive;

    public boolean getIsActive() {
        return IsActive;
    }

    public void setIsActive(boolean value) {
        IsActive = value;
    }

    private int SateliteCount;

    public int getSateliteCount() {
        return SateliteCount;
    }

    public void setSateliteCount(int value) {
        SateliteCount = value;
    }
}
