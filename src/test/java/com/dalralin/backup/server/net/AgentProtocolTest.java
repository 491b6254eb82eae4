package com.dalralin.backup.server.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalralin.util.ServerException;

import java.io.ByteArrayInputStream;

import org.junit.Test;

/** The agent message codec: what a worker writes into a frame reads back the same. */
public class AgentProtocolTest
{
	/** Hands the frame written so far to the reading side, as receive() does with a decrypted frame. */
	private static AgentProtocol loopBack(AgentProtocol protocol)
	{
		byte[] frame = protocol.output.toByteArray();
		protocol.input = new ByteArrayInputStream(frame);
		return protocol;
	}

	@Test
	public void valuesReadBackAsWritten() throws Exception
	{
		AgentProtocol protocol = new AgentProtocol(null);
		protocol.beginMessage();
		protocol.writeCode(3790071312L);
		protocol.writeInt(7);
		protocol.writeUInt64(-2L);
		protocol.writeFlag(true);
		protocol.writeField(new byte[] { 1, 2, 3 });
		protocol.writeShort(513);
		assertEquals(4 + 4 + 8 + 1 + 4 + 3 + 2, protocol.size());

		loopBack(protocol);
		assertEquals(3790071312L, protocol.readResponseCode());
		assertEquals(7, protocol.readIntExpecting(7));
		assertEquals(-2L, protocol.readLong());
		assertTrue(protocol.readFlag());
		byte[] field = new byte[(int) protocol.readUInt32()];
		protocol.readBytes(field);
		assertArrayEquals(new byte[] { 1, 2, 3 }, field);
		assertEquals(513, protocol.readShort());
		assertEquals(0, protocol.available());
	}

	@Test
	public void anUnexpectedCodeIsAnError() throws Exception
	{
		AgentProtocol protocol = new AgentProtocol(null);
		protocol.writeInt(3790071286L);
		loopBack(protocol);
		try
		{
			protocol.expectReply(3790071285L);
			fail();
		}
		catch (ServerException expected)
		{
		}
	}

	@Test
	public void aOneCodeFrameHasStatusFour() throws Exception
	{
		AgentProtocol protocol = new AgentProtocol(null);
		protocol.writeBoolean(false);
		protocol.clear();
		protocol.sendMessage(1L);
		loopBack(protocol);
		assertEquals(4, protocol.readStatus());
		assertFalse(protocol.readCode() != 1L);
	}
}
