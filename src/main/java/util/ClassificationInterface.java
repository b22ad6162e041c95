/*
 * Callback contract whose update methods each receive a name string.
 */
package util;

public interface ClassificationInterface {

    void updateGroupNumber(String name);

    void updateMarketingEffort(String name);

    void updateOpportunity(String name);

    void updateVendorCoop(String name);
}
