/*
 * Immutable holder of one day's seven times in epoch milliseconds, from imsak to isyak. Calculator
 * builds it, and each time is read back through its own getter.
 */
package veldedor.app.prayertimes.model;

/**
 * One day's prayer times as epoch milliseconds; 0 marks a time that could not be computed.
 */
public class Times {
    private long imsak, subuh, syuruk, zohor, asar, maghrib, isyak;

    public Times(long imsak, long subuh, long syuruk, long zohor, long asar, long maghrib, long isyak) {
        this.imsak = imsak;
        this.subuh = subuh;
        this.syuruk = syuruk;
        this.zohor = zohor;
        this.asar = asar;
        this.maghrib = maghrib;
        this.isyak = isyak;
    }

    /**
     * Calculator sets imsak ten minutes before subuh, or to 0 when subuh is 0.
     */
    public long getImsak() {
        return imsak;
    }

    public long getSubuh() {
        return subuh;
    }

    public long getSyuruk() {
        return syuruk;
    }

    public long getZohor() {
        return zohor;
    }

    public long getAsar() {
        return asar;
    }

    public long getMaghrib() {
        return maghrib;
    }

    public long getIsyak() {
        return isyak;
    }
}
