/*
 * Checks how commands hold their parameters. One test builds a Command, wraps its handle in a
 * received BCommand and unwraps it again. Another compares raw parameter bytes against the wire
 * layout, and a third reads absent or malformed values. The last exercises reference counting
 * across wrapper objects that share one command. Each test builds its own command, so no state
 * crosses tests, and Robolectric supplies the Android runtime that these classes need.
 */
package com.ixnevan.teamviewerlib.bcommands;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.ixnevan.teamviewerlib.bcommands.parameter.CommandParameter;
import com.ixnevan.teamviewerlib.bcommands.parameter.IntValue;
import com.ixnevan.teamviewerlib.bcommands.parameter.ParameterFlag;
import com.ixnevan.teamviewerlib.bcommands.parameter.ParameterSerializers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BCommandEncodingTest {

    /** A remote support command survives the trip through a received BCommand, as CommandHandler unwraps it. */
    @Test
    public void remoteSupportCommandReadsBackThroughReceivedWrapper() {
        Command sent = new Command(RSCommand.RSCmdDiscoverModulesResponse);
        sent.addParam(RSCommand.OperationResultParams.result, 7);
        // The non-ASCII character makes the string round trip exercise real UTF-16 encoding rather
        // than plain ASCII.
        sent.addParam(RSCommand.OperationResultParams.uuid, "a\u00e9b");
        // 70000 does not fit in 16 bits, so reading it back intact shows that list elements keep
        // their full int width.
        sent.addParam(RSCommand.OperationResultParams.data, Arrays.asList(3, 70000), ParameterSerializers.INT_SERIALIZER);

        // Only the handle is passed, so the received wrapper reads the same underlying command
        // that the sender filled in.
        BCommand received = new BCommand(sent.getHandle());
        assertEquals(CommandType.RemoteSupport, received.getType());
        // Wrapping the BCommand in a Command gives access to the remote-support command type and
        // its typed getters.
        Command rs = new Command(received);
        assertEquals(RSCommand.RSCmdDiscoverModulesResponse, rs.getCommandType());
        assertEquals(7, rs.getIntParam(RSCommand.OperationResultParams.result).value);
        assertEquals("a\u00e9b", rs.getStringParam(RSCommand.OperationResultParams.uuid).data);
        assertEquals(Arrays.asList(3, 70000),
                rs.getListParameter(RSCommand.OperationResultParams.data, ParameterSerializers.INT_SERIALIZER));
    }

    /** Ints and longs are little-endian, strings UTF-16LE with a closing NUL, flags one byte. */
    @Test
    public void valuesAreStoredInWireLayout() {
        ParticipantCommand cmd = new ParticipantCommand(TVCommand.TVCmdChat);
        // 0x01020304 makes byte order visible: little-endian storage yields the bytes 4, 3, 2, 1.
        cmd.addParam(TVCommand.ChatParameter.MessageType, 0x01020304);
        cmd.addParam(TVCommand.ChatParameter.Message, "Hi");
        cmd.addParam(TVCommand.ChatParameter.Sender, true);

        assertArrayEquals(new byte[] {4, 3, 2, 1}, cmd.getByteArrayParam(TVCommand.ChatParameter.MessageType).data);
        // "Hi" is two UTF-16LE units, 'H',0 and 'i',0, followed by a two-byte NUL terminator,
        // which makes six bytes.
        assertArrayEquals(new byte[] {'H', 0, 'i', 0, 0, 0}, cmd.getByteArrayParam(TVCommand.ChatParameter.Message).data);
        assertArrayEquals(new byte[] {1}, cmd.getByteArrayParam(TVCommand.ChatParameter.Sender).data);
        // A true flag is stored as byte 1 and reads back as SET_ENABLED, a constant distinct from
        // SET.
        assertSame(ParameterFlag.SET_ENABLED, cmd.getBoolParam(TVCommand.ChatParameter.Sender));
        assertEquals(TVCommand.TVCmdChat, cmd.getTVCommand());
    }

    /** Missing or wrongly sized values read as the EMPTY/UNSET constants (a present false flag is SET); a list that overruns reads as null. */
    @Test
    public void missingAndMalformedValues() {
        Command cmd = new Command(RSCommand.RSCmdDiscoverModulesResponse);
        // No result was added, so the getter returns the shared EMPTY instance itself; that is why
        // assertSame is used.
        IntValue missing = cmd.getIntParam(RSCommand.OperationResultParams.result);
        assertSame(IntValue.EMPTY, missing);
        assertFalse(missing.isInt());
        // The same absent parameter read as a flag gives UNSET.
        assertSame(ParameterFlag.UNSET, cmd.getBoolParam(RSCommand.OperationResultParams.result));

        cmd.addParam(RSCommand.OperationResultParams.resultCode, false);
        // A false flag is still present, so it reads as SET rather than UNSET.
        assertSame(ParameterFlag.SET, cmd.getBoolParam(RSCommand.OperationResultParams.resultCode));

        // Two bytes are too short for an int, so this present but malformed value still reads as
        // EMPTY.
        cmd.addParam(RSCommand.OperationResultParams.result, new byte[] {1, 2});
        assertSame(IntValue.EMPTY, cmd.getIntParam(RSCommand.OperationResultParams.result));

        cmd.addParam(RSCommand.OperationResultParams.data, new byte[] {9, 0, 0, 0, 1});
        // These five bytes describe a list that runs past the stored data, so the getter returns
        // null rather than a partial list.
        assertNull(cmd.getListParameter(RSCommand.OperationResultParams.data, ParameterSerializers.INT_SERIALIZER));
        // uuid was never added in this test, so an absent list reads as an empty list, unlike the
        // overrunning one above.
        List<Long> none = cmd.getListParameter(RSCommand.OperationResultParams.uuid, ParameterSerializers.LONG_SERIALIZER);
        assertTrue(none.isEmpty());
    }

    /** Wrappers share one reference-counted command; the last release frees its parameters. */
    @Test
    public void retainAndReleaseAcrossWrappers() {
        // 42 is the session id, which is read back below as TeamViewerSessionID.
        SessionBCommand cmd = new SessionBCommand(SessionCommand.BandwidthReport, 42);
        // The copy shares cmd's underlying command instead of duplicating it, which is why
        // releasing one changes what the other sees.
        SessionBCommand queued = new SessionBCommand(cmd);
        // retain raises the shared count before cmd releases, so the command survives with one
        // owner left.
        queued.retain();
        cmd.release();
        assertFalse(queued.isReleased());
        assertEquals(42, queued.getIntParam(CommandParameter.TeamViewerSessionID).value);
        // This drops the last reference: afterwards both wrappers report released, and the freed
        // parameter no longer reads as an int.
        queued.release();
        assertTrue(cmd.isReleased());
        assertFalse(queued.getIntParam(CommandParameter.TeamViewerSessionID).isInt());
    }
}
