/*
 * Stand-in for the breaker's Modbus TCP interface: the real circuit breaker with its energy
 * metering is a device that isn't here. It serves, with the j2mod Modbus TCP slave on 127.0.0.1,
 * the values of a plain text file.
 */
package breaker;

import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import com.ghgande.j2mod.modbus.procimg.DigitalIn;
import com.ghgande.j2mod.modbus.procimg.IllegalAddressException;
import com.ghgande.j2mod.modbus.procimg.InputRegister;
import com.ghgande.j2mod.modbus.procimg.SimpleDigitalIn;
import com.ghgande.j2mod.modbus.procimg.SimpleInputRegister;
import com.ghgande.j2mod.modbus.procimg.SimpleProcessImage;
import com.ghgande.j2mod.modbus.slave.ModbusSlave;
import com.ghgande.j2mod.modbus.slave.ModbusSlaveFactory;

/**
 * Started as: BreakerDevice port unitid file. It runs until stopped.
 *
 */
public class BreakerDevice {

    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0]), Integer.parseInt(args[1]), Paths.get(args[2]));
        System.out.println("breaker stand-in on 127.0.0.1:" + args[0] + ", unit " + args[1] + ", values from " + args[2]);
        Thread.currentThread().join();
    }

    /**
     * This method reads the file and serves its values.
     * @param port tcp port on 127.0.0.1
     * @param unitid modbus id     1..255, for example 1
     * @param file one value a line: "ir address value" for an input register (decimal or 0x
     *             hex), "di address 0|1" for a discrete input
     * @return the running slave
     */
    public static ModbusSlave start(int port, int unitid, Path file) throws Exception {
        Map<Integer, InputRegister> ir = new HashMap<Integer, InputRegister>();
        Map<Integer, DigitalIn> di = new HashMap<Integer, DigitalIn>();
        for (String line : Files.readAllLines(file)) {
            String[] field = line.trim().split("\\s+");
            if (field[0].equals("ir")) {
                ir.put(Integer.parseInt(field[1]), new SimpleInputRegister(Integer.decode(field[2])));
            } else if (field[0].equals("di")) {
                di.put(Integer.parseInt(field[1]), new SimpleDigitalIn(field[2].equals("1")));
            }
        }
        SimpleProcessImage image = new SimpleProcessImage(unitid) {
            @Override
            public InputRegister[] getInputRegisterRange(int address, int count) {
                return range(ir, address, new InputRegister[count]);
            }

            @Override
            public DigitalIn[] getDigitalInRange(int address, int count) {
                return range(di, address, new DigitalIn[count]);
            }
        };
        ModbusSlave slave = ModbusSlaveFactory.createTCPSlave(InetAddress.getLoopbackAddress(), port, 5, false);
        slave.addProcessImage(unitid, image);
        slave.open();
        return slave;
    }

    private static <T> T[] range(Map<Integer, T> values, int address, T[] out) {
        // Any address the file does not hold makes the slave reply with exception 2 (illegal data
        // address).
        for (int i = 0; i < out.length; i++) {
            out[i] = values.get(address + i);
            if (out[i] == null) {
                throw new IllegalAddressException();
            }
        }
        return out;
    }
}
