/*
 * Runs the example as a Spring Boot application, with the kit's supports switched on by the
 * EnableKitSupports annotation.
 */
package com.alreren.eventkit.example;

import com.alreren.eventkit.kit.annotation.EnableKitSupports;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
@EnableKitSupports
public class ExampleApplication {
    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }
}
