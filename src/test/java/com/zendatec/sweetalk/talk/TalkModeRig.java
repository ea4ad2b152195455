package com.zendatec.sweetalk.talk;

import static testing.Jobs.signIn;


import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;

import com.alvotor.translation.SpokenMicrophone;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import server.Account;
import server.StandIn;

/**
 * What the talk-mode screen tests share: a signed-in account on the stand-in server, the microphone
 * speaking "good morning" (SpokenMicrophone), a Bluetooth headset connected through Robolectric's
 * shadows, and a player that notes when it is handed a speech file the engine wrote.
 */
final class TalkModeRig {
    final StandIn srv;
    final Account me;
    final AtomicBoolean spoken = new AtomicBoolean();

    TalkModeRig(String phone) throws Exception {
        srv = StandIn.start();
        me = srv.state().login(srv.state().createAccount(phone, "86", "pw"));
        signIn(srv, me);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN);
        SpokenMicrophone.usePhraseList("good morning", "good evening", "thank you very much", "where is the station", "how are you");
        SpokenMicrophone.speak("good morning");
    }

    /** A Bluetooth headset (car kit, earphones) connected on the headset profile. */
    TalkModeRig withHeadset(String name) {
        BluetoothAdapter adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(device).setName(name);
        BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
        shadowOf(headset).addConnectedDevice(device);
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset);
        return this;
    }

    /** Notes in {@link #spoken} when the player gets a non-empty .mp3 of that folder (where the engine writes speech). */
    TalkModeRig speechFilesIn(File dir) {
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            File[] files = dir.listFiles((d, n) -> n.endsWith(".mp3"));
            for (File f : files == null ? new File[0] : files) {
                if (f.length() > 1000 && source.equals(DataSource.toDataSource(f.getAbsolutePath()))) spoken.set(true);
            }
            return new ShadowMediaPlayer.MediaInfo(2000, 0);
        });
        return this;
    }

}
