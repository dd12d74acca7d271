/*
 * Stand-in for the MRP emulator engine's bridge to its native core (which can't be had). It holds
 * what the app and plugins give it and hands native-side events on to the ESB engine and the MRP
 * launcher it was given.
 */
package com.ralnorio.core;

import com.mellario.moposns.api.IESBEngine;
import com.mellario.moposns.api.IEmulatorNativeAdapter;
import com.mellario.moposns.api.IMrpInfoManager;
import com.mellario.moposns.api.IMrpLauncher;
import com.mellario.moposns.api.bean.MrpStartParam;

import java.util.HashMap;
import java.util.Map;

public class EmulatorNativeAdapterImpl implements IEmulatorNativeAdapter {
    private static final EmulatorNativeAdapterImpl INSTANCE = new EmulatorNativeAdapterImpl();

    private IESBEngine esbEngine;
    private IMrpLauncher launcher;
    private IMrpInfoManager mrpInfoManager;
    private MrpStartParam startParam;
    private final Map<Integer, Boolean> registeredModules = new HashMap<Integer, Boolean>();

    public static EmulatorNativeAdapterImpl getInstance() {
        return INSTANCE;
    }

    @Override
    public void N2J_DispatcherESBMessage(int type, byte[] pushData) {
        if (esbEngine != null) {
            esbEngine.ESBReceiveMessage(type, pushData);
        }
    }

    @Override
    public boolean sendESBMessage(byte[] userInfo, int type, int pushType) {
        return esbEngine != null && esbEngine.sendESBMessage(userInfo, type, pushType);
    }

    @Override
    public boolean J2N_emulatorExFunction(int type, int tag, byte[] userInfo) {
        // no native core runs behind the stand-in: the call comes back as a native event
        N2J_emulatorExFunction(type, tag, userInfo);
        return esbEngine != null;
    }

    @Override
    public void N2J_ESBStateChange(int esbState) {
        if (esbEngine != null) {
            esbEngine.ESBStateChange(esbState);
        }
    }

    @Override
    public void N2J_emulatorExFunction(int type, int tag, byte[] data) {
        if (esbEngine != null) {
            esbEngine.receiveEmulatorExFunction(type, tag, data);
        }
    }

    @Override
    public void rebootMainext() {
        if (esbEngine != null) {
            esbEngine.MainExtStateChange(0);
        }
    }

    @Override
    public void connectESBServer() {
        if (esbEngine != null) {
            esbEngine.connectESBServer();
        }
    }

    @Override
    public void setAccountInfo(String qqId, String miniUserTicket, String reconnectKey) {
        if (esbEngine != null) {
            esbEngine.setAccountInfo(qqId, miniUserTicket, reconnectKey);
        }
    }

    @Override
    public void setESBModuleRegisterState(int moduleNumber, boolean isRegister) {
        registeredModules.put(moduleNumber, isRegister);
    }

    @Override
    public void setESBEngine(IESBEngine engine) {
        this.esbEngine = engine;
    }

    @Override
    public void setLauncherHandle(IMrpLauncher mrpLauncherImpl) {
        this.launcher = mrpLauncherImpl;
    }

    @Override
    public void setStartMrpParam(MrpStartParam mrpStartParam) {
        this.startParam = mrpStartParam;
    }

    @Override
    public boolean setStartMrpParamAndLaunch(MrpStartParam mrpStartParam) {
        setStartMrpParam(mrpStartParam);
        Emulator emulator = Emulator.getInstance();
        if (launcher == null || mrpStartParam == null || emulator.emulatorActivity == null) {
            return false;
        }
        launcher.startMrp(emulator.emulatorActivity, String.valueOf(mrpStartParam.getExtId()),
                mrpStartParam.getMrpName(), String.valueOf(mrpStartParam.getArg()));
        return true;
    }

    @Override
    public void setMrpInfoManagerHandle(IMrpInfoManager mrpInfoManager) {
        this.mrpInfoManager = mrpInfoManager;
    }
}
