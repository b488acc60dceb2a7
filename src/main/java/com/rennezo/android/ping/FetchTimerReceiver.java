/*
 * Sends a heartbeat over FetchService's shared push socket each time it gets a broadcast. It first
 * checks that the socket exists, is open and has an output stream, in that order so no later check
 * reads a null field. A failed write shuts down both halves of the socket.
 */
package com.rennezo.android.ping;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.IOException;

public class FetchTimerReceiver extends BroadcastReceiver {
	
  @Override
  public void onReceive(Context ctx, Intent data) {
  	
	  if (FetchService.PUSH_SOCKET == null) { 
	      Log.i("PingChat", "PingChat push: in timer but push_socket is null");
	      return;
	  }
	  else if (FetchService.PUSH_SOCKET.isClosed()) {
	      Log.i("PingChat", "PingChat push: in timer but push_socket is closed");
	      return;
	  }
	  else if (FetchService.PUSH_SOCKET_OUT == null) { 
	      Log.i("PingChat", "PingChat push: in timer but push_socket_out is null");
	      return;
	  }
	  else {
		  Log.i("PingChat", "PingChat push: sending heartbeat");
		  try {
			  // The heartbeat is one zero byte, flushed so it is sent now rather than left in the
			  // buffer.
			  FetchService.PUSH_SOCKET_OUT.writeByte(0x00);
			  FetchService.PUSH_SOCKET_OUT.flush();
		  }
		  catch (IOException ex) {
			  Log.i("PingChat", "PingChat push: error sending heartbeat => close socket", ex);
			  try {
				  // After shutdownInput, reads on the socket return end of stream, so code reading
				  // from it sees the connection end.
				  FetchService.PUSH_SOCKET.shutdownInput();
				  FetchService.PUSH_SOCKET.shutdownOutput();
			  } catch (IOException ex2) { 
				  Log.i("PingChat", "PingChat push: error closing socket", ex2);
			  }
		  }
	  }
  }
}
