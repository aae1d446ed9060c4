/*
 * Does the part of the host program that loads the plug-in, which can't be had here: reads one
 * device and prints every table.
 */
import java.util.Map;
import java.util.TreeMap;

import plugins.wsmeasure.DMX3DPX3EMS;

/**
 * Started as: HostExample gateway unitid [inverted], for example TCP/127.0.0.1/5020 1.
 *
 */
public class HostExample {

    public static void main(String[] args) {
        String gateway = args[0];
        int unitid = Integer.parseInt(args[1]);
        boolean inverted = args.length > 2 && args[2].equals("inverted");

        System.out.println("breaker: " + DMX3DPX3EMS.readBreakerState(gateway, unitid));
        print("VIF", DMX3DPX3EMS.displayVIF(DMX3DPX3EMS.readVIF(gateway, unitid)));
        print("power", DMX3DPX3EMS.displayPower(DMX3DPX3EMS.readPower(gateway, unitid, inverted)));
        byte[] thd = DMX3DPX3EMS.readTHD(gateway, unitid);
        print("THD", DMX3DPX3EMS.displayTHD(thd));
        System.out.println("THD alarm: " + DMX3DPX3EMS.chechTHD(thd));
        print("energy+", DMX3DPX3EMS.displayEnergyPos(DMX3DPX3EMS.readEnergyPos(gateway, unitid, inverted)));
        print("energy-", DMX3DPX3EMS.displayEnergyNeg(DMX3DPX3EMS.readEnergyNeg(gateway, unitid, inverted)));
        print("harmonic I", DMX3DPX3EMS.displayHarmonicI(DMX3DPX3EMS.readHarmonicI(gateway, unitid)));
        print("harmonic V", DMX3DPX3EMS.displayHarmonicV(DMX3DPX3EMS.readHarmonicV(gateway, unitid)));
    }

    private static void print(String name, Map<String, String> table) {
        System.out.println(name + ": " + new TreeMap<String, String>(table));
    }
}
