Feature: Shop
  Scenario: passing
    Given a page titled "hello"
    Then the title is "hello"

  Scenario: failing
    Given a page titled "hello"
    Then the title is "other"
