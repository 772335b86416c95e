// Stand-in for Minecraft's ServerInfo (class_642): the server's address.
package net.minecraft;

public class class_642 {
    public String field_3761;

    public class_642(String address) { field_3761 = address; }
}
