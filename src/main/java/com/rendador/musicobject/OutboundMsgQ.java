package com.rendador.musicobject;

import com.rendador.musicobject.dto.OutboundMsgQDTO;

/**
 * Queued outbound message; adds only a ping check to its DTO.
 */
public interface OutboundMsgQ extends OutboundMsgQDTO{
	
	/**
	 * Convenience method to determine if the message is a intent to ping.
	 */
	public boolean isPingMessage();	
	

}
