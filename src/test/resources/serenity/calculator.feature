@calc
Feature: Calculator
  Adds whole numbers.

  @smoke
  Scenario: Adding two numbers
    Given a calculator
    When I add 2 and 3
    Then the result is 5

  Scenario: A wrong sum
    Given a calculator
    When I add 2 and 2
    Then the result is 5

  Scenario Outline: Adding from a table
    Given a calculator
    When I add <a> and <b>
    Then the result is <sum>

    Examples:
      | a | b | sum |
      | 1 | 1 | 2   |
      | 2 | 5 | 7   |
