package com.privaria.project.flashgame4.service;

interface IGameService {
	boolean isConnected();
	void sendTCPKeyDown(int virtualCode);
	void sendTCPKeyUp(int virtualCode);
	void sendTCPMouseMove(int x, int y);
}
