package io._2dots.apps.statusgrid.stubs;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * Stand-ins for StatusGrid's outside services, for running it on one machine: the Plane REST API,
 * the scheduler, the Google Chat incoming webhook, the AI chat-completions endpoint, the prompt
 * app and Google sign-in. Not part of the application.
 */
@SpringBootApplication
public class StubsApplication {

	public static void main(String[] args) {
		SpringApplication.run(StubsApplication.class, args);
	}

}
