/*
 * Caches the organization list for the whole process in one lazily created instance.
 * setOrganizations replaces the contents, and getOrganization searches them by id; both lock the
 * instance, so a lookup never runs while the list is being refilled.
 */
package ru.drasazo.ordermachine.data;

import java.util.ArrayList;
import java.util.List;

import ru.drasazo.ordermachine.model.Organization;

public class OrganizationManager {

    private static volatile OrganizationManager instance = null;
    private final List<Organization> mOrganizations = new ArrayList<>();

    public static OrganizationManager get() {
        OrganizationManager localInstance = instance;
        if (localInstance == null) {
            synchronized (OrganizationManager.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new OrganizationManager();
                }
            }
        }
        return instance;
    }

    public synchronized void setOrganizations(List<Organization> organizations) {
        mOrganizations.clear();
        mOrganizations.addAll(organizations);
    }

    /**
     * The search is a linear scan that returns the first match, or null when no organization has
     * the id.
     */
    public synchronized Organization getOrganization(long id) {
        for (Organization organization : mOrganizations) {
            if (organization.getId() == id) {
                return organization;
            }
        }
        return null;
    }
}
