package com.alreren.eventkit.kit.config.refresh;

import com.alreren.eventkit.common.config.ServiceConfigsProperties;
import com.alreren.eventkit.kit.config.security.Security;

import org.springframework.beans.BeanUtils;
import org.springframework.context.ConfigurableApplicationContext;

public class RefreshTask implements Runnable {
    private final ServiceConfigsProperties oldConfig;

    private final RefreshContext refresher;

    private final ConfigurableApplicationContext context;

    RefreshTask(ServiceConfigsProperties config, RefreshContext refresher, ConfigurableApplicationContext context) {
        this.oldConfig = config;
        this.refresher = refresher;
        this.context = context;
    }

    @Override
    public void run() {
        // The raw comparison skips decryption when nothing changed. A null result means there is
        // no new config.
        ServiceConfigsProperties newConfig = this.refresher.refresh();
        if (newConfig == null || oldConfig.equals(newConfig)) {
            return;
        }
        ServiceConfigsProperties newConfigAfterDecrypt = this.decrypt(newConfig);
        // The stored config holds decrypted values, because decrypted ones are copied into it
        // below. So encrypted fields only match after decryption.
        if (oldConfig.equals(newConfigAfterDecrypt)) {
            return;
        }
        // 发布事件
        context.publishEvent(new ConfigChangeEvent(context, this.oldConfig, newConfigAfterDecrypt));

        // 更新定时任务中config
        BeanUtils.copyProperties(newConfigAfterDecrypt, this.oldConfig);
    }

    /**
     * Reuses the CryptInfo stored on the current config, so a refresh does not call SKM again.
     * ConfigInc is taken from the refreshed object and CryptInfo from the current one, because
     * decryption builds a new instance.
     */
    private ServiceConfigsProperties decrypt(ServiceConfigsProperties newConfig) {
        if (oldConfig.getDeployment() == null || !oldConfig.getDeployment().isEnableSecure()) {
            return newConfig;
        }
        if (oldConfig.getDeployment().getCryptoKeyPath().size() == 0) {
            return newConfig;
        }
        ServiceConfigsProperties newConfigWithCrypt = Security.decryptWithCryptInfo(newConfig, oldConfig.getDeployment().getCryptInfo());
        newConfigWithCrypt.setConfigInc(newConfig.getConfigInc());
        newConfigWithCrypt.getDeployment().setCryptInfo(oldConfig.getDeployment().getCryptInfo());
        return newConfigWithCrypt;
    }
}
