/*
 * Stand-in for the MRP emulator engine's MrpFile: the name of the MRP program being started.
 */
package com.ralnorio.core;

public class MrpFile {
    private final String name;

    public MrpFile(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
