package io._2dots.apps.statusgrid;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class StatusgridApplication {

	public static void main(String[] args) {
		SpringApplication.run(StatusgridApplication.class, args);
	}

}
