/*
 * Stand-in for the outside library `site.muyin.core`, which no registry serves.
 * PaymentCoreSetting: the merchant payment settings of the core plugin (its ConfigMap
 * "lywq-plugin-core-config"), which the plugin reads through PluginCacheManager.getAsyncConfig to
 * decide whether the core plugin's merchant payment is configured. Only the read fields.
 */
package site.muyin.core.setting;

import lombok.Data;

/**
 * Stand-in: merchant payment settings of the core plugin.
 */
@Data
public class PaymentCoreSetting {

    /** Whether the merchant's remote payment API is switched on. */
    private Boolean remotePayEnable;

    /** The merchant's remote payment API address. */
    private String payApiUrl;

    /** The token the remote payment API is called with. */
    private String payApiToken;
}
