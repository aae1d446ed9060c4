package plugins.wsmeasure;

import java.net.InetAddress;
import java.nio.ByteBuffer;

import com.ghgande.j2mod.modbus.io.ModbusTCPTransaction;
import com.ghgande.j2mod.modbus.msg.ModbusRequest;
import com.ghgande.j2mod.modbus.msg.ModbusResponse;
import com.ghgande.j2mod.modbus.msg.ReadInputDiscretesRequest;
import com.ghgande.j2mod.modbus.msg.ReadInputRegistersRequest;
import com.ghgande.j2mod.modbus.net.TCPMasterConnection;

/**
 * This class sends modbus requests through the j2mod library and returns the
 * replies as they travel on the wire.
 *
 */
public class user {

    /**
     * This method reads discrete inputs.
     * @param gateway gateway     modbus, for example "TCP/192.168.1.2/502"
     * @param unitid modbus id     1..255, for example 1
     * @param address first input to read
     * @param count number of inputs to read
     * @return reply: function code, byte count, then the inputs packed 8 a byte, the first in
     * bit 0; empty array if no valid reply is received
     */
    public static byte[] modbusReadDiscreteInputs(String gateway, int unitid, int address, int count) {
        return execute(gateway, unitid, new ReadInputDiscretesRequest(address, count));
    }

    /**
     * This method reads input registers.
     * @param gateway gateway     modbus, for example "TCP/192.168.1.2/502"
     * @param unitid modbus id     1..255, for example 1
     * @param address first register to read
     * @param count number of registers to read
     * @return reply: function code, byte count, then each register high byte first; empty array
     * if no valid reply is received
     */
    public static byte[] modbusReadInputRegisters(String gateway, int unitid, int address, int count) {
        return execute(gateway, unitid, new ReadInputRegistersRequest(address, count));
    }

    private static byte[] execute(String gateway, int unitid, ModbusRequest request) {
        // Only "TCP/<host>/<port>" is read. One connection is opened for each call.
        String[] part = gateway.split("/");
        if (part.length != 3 || !part[0].equals("TCP")) {
            return new byte[0];
        }
        TCPMasterConnection con = null;
        try {
            con = new TCPMasterConnection(InetAddress.getByName(part[1]));
            con.setPort(Integer.parseInt(part[2]));
            con.connect();
            request.setUnitID(unitid);
            ModbusTCPTransaction trans = new ModbusTCPTransaction(con);
            trans.setRequest(request);
            // An exception reply from the device throws here, like a lost connection or a timeout.
            trans.execute();
            ModbusResponse response = trans.getResponse();
            byte[] data = response.getMessage();
            ByteBuffer bb = ByteBuffer.allocate(data.length + 1);
            bb.put((byte) response.getFunctionCode());
            bb.put(data);
            return bb.array();
        } catch (Exception e) {
            // no valid reply: empty result below
        } finally {
            if (con != null) {
                con.close();
            }
        }
        return new byte[0];
    }
}
