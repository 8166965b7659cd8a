/*
 * Provides SSH connections for Hetzner Cloud servers, which use the "hcloud" licensed feature. It
 * maps the server's state string to a status indicator and supplies an empty connection options
 * form. It hides servers that are not running unless the parent context's state allows showing
 * them.
 */
package io.miraria.ext.proc.hcloud;

import io.miraria.app.ext.DataStore;
import io.miraria.app.hub.comp.StoreEntryWrapper;
import io.miraria.app.hub.comp.SystemStateComp;
import io.miraria.app.platform.OptionsBuilder;
import io.miraria.app.util.DocumentationLink;
import io.miraria.app.util.LicenseProvider;
import io.miraria.app.util.LicensedFeature;
import io.miraria.ext.proc.cloud.CloudHostSshProvider;

import java.util.List;

public final class HcloudServerProvider extends CloudHostSshProvider {
    @Override
    public DocumentationLink getHelpLink() {
        return DocumentationLink.HCLOUD;
    }

    @Override
    public String getId() {
        return "hcloudServer";
    }

    @Override
    public List<Class<?>> getStoreClasses() {
        return List.of(HcloudServerStore.class);
    }

    @Override
    protected OptionsBuilder createConnectionOptions(DataStore t) {
        return new OptionsBuilder();
    }

    @Override
    protected SystemStateComp.State toSystemState(String s) {
        // Only the exact string "running" counts as success, and every other value shows as
        // failure. A null s throws a NullPointerException here.
        if (s.equals("running")) {
            return SystemStateComp.State.SUCCESS;
        } else {
            return SystemStateComp.State.FAILURE;
        }
    }

    @Override
    public boolean shouldShow(StoreEntryWrapper wrapper) {
        // The cast assumes the entry holds an HcloudServerStore, and the parent cast below assumes
        // an HcloudContextStore.
        var ec2 = (HcloudServerStore) wrapper.getEntry().getStore().asNeeded();
        if (!"running".equals(ec2.getState().getState())
                && !((HcloudContextStore) ec2.getParent().getStore())
                        .getState()
                        .isShowNonRunning()) {
            return false;
        }

        return true;
    }

    @Override
    protected LicensedFeature getLicensedFeature() {
        return LicenseProvider.get().getFeature("hcloud");
    }
}
