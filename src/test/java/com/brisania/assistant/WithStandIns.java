package com.brisania.assistant;

import com.brisania.stubs.EdgeReadAloud;
import com.brisania.stubs.VoiceTutSpace;

import java.io.IOException;

import org.junit.After;
import org.junit.Before;

/** Starts both stand-ins of stubs/ on loopback and points the engines' settings at them. */
public abstract class WithStandIns {

    VoiceTutSpace space;
    EdgeReadAloud edge;

    @Before public void startStandIns() throws IOException {
        space = new VoiceTutSpace();
        edge = new EdgeReadAloud();
        System.setProperty("brisania.voicetut.host", space.host());
        System.setProperty("brisania.edge.host", edge.host());
    }

    @After public void stopStandIns() throws IOException {
        space.server.shutdown();
        edge.server.shutdown();
    }
}
