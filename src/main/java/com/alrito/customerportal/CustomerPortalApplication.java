package com.alrito.customerportal;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.web.servlet.support.SpringBootServletInitializer;

/**
 * The portal as Tomcat starts it from the WAR. It runs in a standalone Tomcat only, whose
 * {@code lib} folder keeps the settings file from one start to the next.
 */
@SpringBootApplication
public class CustomerPortalApplication extends SpringBootServletInitializer {}
