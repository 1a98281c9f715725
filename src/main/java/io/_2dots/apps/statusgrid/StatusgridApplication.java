package io._2dots.apps.statusgrid;

import java.util.TimeZone;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class StatusgridApplication {

	public static void main(String[] args) {
		// Every time handed to the scheduler is labelled IST, so the app's clock reads India's time
		// whatever the server's zone.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
		// The zone is set before the context starts, so beans built during startup already read
		// India's time.
		SpringApplication.run(StatusgridApplication.class, args);
	}

}
