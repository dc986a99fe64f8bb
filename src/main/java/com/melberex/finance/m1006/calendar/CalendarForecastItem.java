package com.melberex.finance.m1006.calendar;

/**
 * Row type of ApiService.getCalendarForecast (calendar_forecast.php). Nothing calls that endpoint
 * or reads a row, so the type has no fields.
 */
public class CalendarForecastItem {
}
